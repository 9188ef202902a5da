package unnamed;

import java.util.Date;

public final class LicenseState {
	public int licenseKind;
	public int daysLeft;
	public Date expiryDate;
	public boolean extendable;
	public boolean active;
	public String message;
	public int expiryStatus;
	public FeatureLevelled edition;
	public boolean isExpired() {
		if(expiryStatus == ExpiryStatus.expiredAlready) return true;
		return false;
	}
}
