package unnamed;

public final class ExpiryStatus {
	private ExpiryStatus(){}
	public static final int notExpiringSoon   = 1;
	public static final int expireSoonMustNotify = 2;
	public static final int expireSoonMustExtend = 3;
	public static final int expiredAlready       = 4;

}
