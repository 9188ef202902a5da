/*
 * Builds lookup arrays, indexed by enum ordinal, that give each listed ProcessState, ExpiryStatus
 * and LicenseKind constant a case number counting from 1; an unlisted constant keeps 0.
 */
package unnamed;

// Switch tables mapping enum ordinals to case numbers.
final class OrdinalMaps {
	/**
	 * Sized from values().length in the static block, so every ProcessState ordinal has a slot
	 * even when it has no case number.
	 */
	static final int[] stateOrdinals;
	static final int[] expiryOrdinals = new int[ExpiryStatus.values().length];
	static final int[] licenseTypeOrdinals;
	static {
		// Each store sits in its own try so that a NoSuchFieldError, raised when the enum seen at
		// run time lacks that constant, skips only that entry and the rest is still filled.
		try {
			expiryOrdinals[ExpiryStatus.expiredAlready.ordinal()] = 1;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			expiryOrdinals[ExpiryStatus.expireSoonMustNotify.ordinal()] = 2;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			expiryOrdinals[ExpiryStatus.expireSoonMustExtend.ordinal()] = 3;
		} catch (NoSuchFieldError ignores) {
		}
		licenseTypeOrdinals = new int[LicenseKind.values().length];
		try {
			licenseTypeOrdinals[LicenseKind.paid.ordinal()] = 1;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			licenseTypeOrdinals[LicenseKind.trial.ordinal()] = 2;
		} catch (NoSuchFieldError ignores) {
		}
		// PAID_DOWNLOADED, EXPIRING_SOON and EXPIRED get no store and stay 0. Numbers follow this
		// listing, not the declaration order, e.g. ECR_DETECTED_BUT_NO_LICENSE is declared second
		// but maps to 9.
		stateOrdinals = new int[ProcessState.values().length];
		try {
			stateOrdinals[ProcessState.ECR_NOT_DETECTED.ordinal()] = 1;
		} catch (NoSuchFieldError ignores) {
		}

		try {
			stateOrdinals[ProcessState.TRY_DOWNLOAD_PAID_FROM_URI.ordinal()] = 2;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			stateOrdinals[ProcessState.TRY_DOWNLOAD_PAID_FROM_MEMSHARE.ordinal()] = 3;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			stateOrdinals[ProcessState.NEED_TRIAL.ordinal()] = 4;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			stateOrdinals[ProcessState.TRIAL_REQUESTED.ordinal()] = 5;
		} catch (NoSuchFieldError ignores) {
		}
		try {
			stateOrdinals[ProcessState.TRIAL_DOWNLOADED.ordinal()] = 6;
		} catch (NoSuchFieldError ignores) {
		}

		try {
			stateOrdinals[ProcessState.TRIAL_LICENSE_LOADED.ordinal()] = 7;
		} catch (NoSuchFieldError ignores) {
		}

		try {
			stateOrdinals[ProcessState.PAID_LICENSE_LOADED.ordinal()] = 8;
		} catch (NoSuchFieldError ignores) {
		}

		try {
			stateOrdinals[ProcessState.ECR_DETECTED_BUT_NO_LICENSE.ordinal()] = 9;
		} catch (NoSuchFieldError ignores) {
		}

		try {
			stateOrdinals[ProcessState.MAIN_LOOP.ordinal()] = 10;
		} catch (NoSuchFieldError ignores) {
		}

	}
}
