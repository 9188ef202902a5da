package unnamed;

import java.lang.reflect.Field;

/**
 * The checksum input of the Memshare settings: the same function as
 * LicenseChecks.buildChecksumInput.
 */
public final class FieldOrderBuilder {

	private FieldOrderBuilder() {
	}

	public static String build(Object settings, Field[] sortedFields, StringBuffer fieldOrder) {
		return LicenseChecks.buildChecksumInput(settings, sortedFields, fieldOrder);
	}
}
