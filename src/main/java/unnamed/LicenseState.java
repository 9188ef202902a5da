/*
 * Plain mutable record of a license's kind, edition, expiry and activity, with one derived check.
 */
package unnamed;

import java.util.Date;

public final class LicenseState {
	public LicenseKind licenseKind;
	public int daysLeft;
	public Date expiryDate;
	public boolean extendable;
	public boolean active;
	public String message;
	public ExpiryStatus expiryStatus;
	public Edition edition;
	/**
	 * Only expiredAlready counts; a null status returns false.
	 */
	public boolean isExpired() {
		if(expiryStatus == ExpiryStatus.expiredAlready) return true;
		return false;
	}
}
