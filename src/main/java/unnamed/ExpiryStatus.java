/*
 * Four expiry stages; LicenseState.isExpired treats only expiredAlready as expired.
 */
package unnamed;

public enum ExpiryStatus {
	notExpiringSoon,
	expireSoonMustNotify,
	expireSoonMustExtend,
	expiredAlready

}
