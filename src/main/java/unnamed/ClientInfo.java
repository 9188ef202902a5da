package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * What a licence request is built from (LicenseRequests.buildLicense): the request form, or the
 * fixed data of a first request when no licence is loaded.
 */
public interface ClientInfo {
	String getHddId();

	String getBdId();

	String getClientName();

	String getBrand();

	String getCompany();

	String getCui();

	int getSequence();

	Date getExpiryDate();

	String getMainVersion();

	String getAppType();

	Vector<String> getModules();

	String getEmail();

	String getPhone();
}
