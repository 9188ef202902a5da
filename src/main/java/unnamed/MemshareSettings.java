package unnamed;

import java.util.Hashtable;
import java.util.Map;

/**
 * The Memshare licensing store's access settings, read (gson) from the decrypted
 * licensing_memshare_key.bin. The checksum covers the other fields in the order of getOrder().
 */
public final class MemshareSettings {
	private String url;
	private String user;
	private String password;
	private String account;
	private String checksum;

	public final String getUrl() {
		return url;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	public final String getAccount() {
		return account;
	}

	public final String getChecksum() {
		return checksum;
	}

	public final static Map<String, Double> getOrder() {
		Map<String, Double> fieldOrder = new Hashtable<String, Double>();
		fieldOrder.put("url", 1.0);
		fieldOrder.put("user", 2.0);
		fieldOrder.put("password", 3.0);
		fieldOrder.put("account", 4.0);
		fieldOrder.put("checksum", 5.0);
		return fieldOrder;
	}
}
