package unnamed;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class LicenseData implements Serializable {
	private String clientName;
	private String pcName;
	private String checksum;
	private Date dataGenerare;
	private Map<String, String> commonAttr = new HashMap<String, String>();
	private Map<String, List<Map<String, String>>> attributes = new HashMap<String, List<Map<String, String>>>();
    private String bdID;

	/**
	 * @return the clientName
	 */
	public final String getClientName() {
		return clientName;
	}
	/**
	 * @param clientName the clientName to set
	 */
	public final void setClientName(String clientName) {
		this.clientName = clientName;
	}
	/**
	 * @return the checksum
	 */
	public final String getChecksum() {
		return checksum;
	}
	/**
	 * @param checksum the checksum to set
	 */
	public final void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	/**
	 * @return the commonAttr
	 */
	public final Map<String, String> getCommonAttr() {
		return commonAttr;
	}
	/**
	 * @param commonAttr the commonAttr to set
	 */
	public final void setCommonAttr(Map<String, String> commonAttr) {
		this.commonAttr = commonAttr;
	}
	/**
	 * @return the bdID
	 */
	public final String getBdID() {
		return bdID;
	}
	/**
	 * @param bdID the bdID to set
	 */
	public final void setBdID(String bdID) {
		this.bdID = bdID;
	}
	/**
	 * @return the pcName
	 */
	public final String getPcName() {
		return pcName;
	}
	/**
	 * @param pcName the pcName to set
	 */
	public final void setPcName(String pcName) {
		this.pcName = pcName;
	}
	/**
	 * @return the attributes
	 */
	public final Map<String, List<Map<String, String>>> getAttributes() {
		return attributes;
	}
	/**
	 * @param attributes the attributes to set
	 */
	public final void setAttributes(Map<String, List<Map<String, String>>> attributes) {
		this.attributes = attributes;
	}

  public final Date getDataGenerare() {
    return dataGenerare;
  }

  public final void setDataGenerare(Date dataGenerare) {
    this.dataGenerare = dataGenerare;
  }

  public final static Map<String, Double> getOrder(){
		Map<String, Double> fieldOrder = new Hashtable<String, Double>();
		fieldOrder.put("bdID", 1.0);
		fieldOrder.put("clientName", 2.0);
		fieldOrder.put("pcName", 3.0);
		fieldOrder.put("dataGenerare", 4.0);
		fieldOrder.put("commonAttr", 5.0);
		fieldOrder.put("attributes", 6.0);
		fieldOrder.put("checksum", 7.0);
		return fieldOrder;
	}

}
