package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reply to the X and Z report command (69): the report number, then the totals of the VAT
 * classes A, B, C... Values the reply does not carry stay 0, and the invoice number stays null.
 * An error reply leaves zNumber null.
 */
public final class ReportResponse extends Response2 {

	public Integer zNumber;
	/**
	 * Set for the reply to an X report; a Z report leaves it false.
	 */
	public boolean xReport;
	public Integer invoiceNumber;
	public Double invoiceSumm = 0d;
	public Double invoiceVat = 0d;
	public Map<Character, Double> vatSummaries = new LinkedHashMap<Character, Double>();
	public Double exemptSumm = 0d;

	public ReportResponse(String[] fields) {
		if (fields.length > 1 && fields[0].equals("0")) {
			zNumber = Integer.valueOf(fields[1].trim());
			for (int i = 2; i < fields.length; i++) {
				vatSummaries.put((char) ('A' + i - 2), Double.parseDouble(fields[i].trim()));
			}
		}
	}
}
