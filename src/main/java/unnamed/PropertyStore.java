/*
 * Callbacks an implementation supplies for device type checks, message and alert display, key
 * removal, password checks on an already hashed value, and printing or headless state.
 */
package unnamed;

import java.util.Properties;

public interface PropertyStore {


	public abstract void checkEcrType(String ecrType, Properties props);

	public abstract void showMessage(String key, String value);

	public abstract void showMessageOnFrame(String message, String title);

	public abstract void showAlert(String key, String value);

	public abstract void remove(String key);

	public abstract boolean checkPassword(String hashedPassword);

	public abstract boolean isDevicePrinting();

	public abstract boolean isHeadless();


}
