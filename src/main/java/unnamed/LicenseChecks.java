package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

/**
 * The checksum checks of the licence files and of the reseller key: the checksum is
 * CommonUtils.sha1Hash over the JSON of the object's field values in the order the caller gives.
 */
public final class LicenseChecks {

	private LicenseChecks() {
	}

	/**
	 * The JSON array of the object's field values in the given order. The checksum field itself
	 * and static fields are left out; the name of each field taken is appended to fieldOrder.
	 */
	public static String buildChecksumInput(Object source, Field[] fields, StringBuffer fieldOrder) {
		Gson gson = new Gson();
		JsonArray values = new JsonArray();
		for (Field field : fields) {
			if (field.getName().equals("checksum") || Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			field.setAccessible(true);
			try {
				values.add(gson.toJsonTree(field.get(source)));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			fieldOrder.append(fieldOrder.length() > 0 ? "," : "").append(field.getName());
		}
		return values.toString();
	}

	/**
	 * Checks a licence file: it must parse as a licence and its checksum must match its fields in
	 * the order of LicenseData.getOrder(). Returns the errors; empty means the file passed.
	 */
	public static Vector<String> validateFile(File file) {
		Vector<String> errors = new Vector<String>();
		LicenseData license = LicenseRequests.parseLicense(LicenseRequests.readFileAsString(file));
		if (license == null) {
			errors.add("Fisier de licenta ilizibil : " + file.getName());
			return errors;
		}
		Vector<Field> fields = new Vector<Field>();
		for (Field field : LicenseData.class.getDeclaredFields()) {
			if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		Field[] sorted = CommonUtils.sortFieldsByScore(fields.toArray(new Field[0]), LicenseData.getOrder());
		String checksum = CommonUtils.sha1Hash(buildChecksumInput(license, sorted, new StringBuffer()));
		if (checksum == null || !checksum.equals(license.getChecksum())) {
			errors.add("Fisier de licenta modificat sau corupt (checksum incorect) : " + file.getName());
		}
		return errors;
	}
}
