package unnamed;

/**
 * PAID_DOWNLOADED, EXPIRING_SOON and EXPIRED have no case in LicenseWorker.
 */
public enum ProcessState {
	ECR_NOT_DETECTED, ECR_DETECTED_BUT_NO_LICENSE, TRY_DOWNLOAD_PAID_FROM_URI,

	/**
	 * Downloads the paid license by the DB node ID read from the paid license
	 * request file.
	 */
	TRY_DOWNLOAD_PAID_FROM_MEMSHARE, NEED_TRIAL, TRIAL_REQUESTED, TRIAL_DOWNLOADED, PAID_DOWNLOADED, PAID_LICENSE_LOADED, TRIAL_LICENSE_LOADED, MAIN_LOOP, EXPIRING_SOON, EXPIRED
}
