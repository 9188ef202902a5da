/*
 * Implements PropertyStore for runs without a GUI. Each message is logged through AppLogger as
 * "second argument : first argument". Questions get fixed answers: nothing is printing and
 * passwords are refused. A missing ECR type ends the program.
 */
package unnamed;

import java.util.Properties;

public final class HeadlessEcrCallbacks implements PropertyStore {

	@Override
	public final void showMessage(String string, String string2) {
		AppLogger.log(this, string2 + " : " + string);
	}

	@Override
	public final void showMessageOnFrame(String string, String string2) {
		AppLogger.log(this, string2 + " : " + string);
	}

	@Override
	public final boolean isDevicePrinting() {
		return false;
	}

	@Override
	public final void showAlert(String string, String string2) {
		AppLogger.log(this, string2 + " : " + string);
	}

	@Override
	public final void checkEcrType(String ecrType, Properties properties) {
		// With no configured type there is nobody to ask, so it logs and exits instead of
		// prompting.
		if (ecrType == null) {
			AppLogger.log(this, "EcrType not configured, exiting !! ");
			CommonUtils.exit();
		}
	}

	@Override
	public final boolean isHeadless() {
		return true;
	}

	@Override
	public final void remove(String string) {
		AppLogger.log(this, "UPDATE APP TITLE : " +string);
	}

	@Override
	public final boolean checkPassword(String hashedPassword) {
		AppLogger.log(this, "Password not supported in headlesss mode");
		// Always false, so a password check can never pass in this mode.
		return false;
	}
}
