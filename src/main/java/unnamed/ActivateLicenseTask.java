/*
 * Starts license activation by reading the serial number from LicenseManager and passing it, with
 * the stored cui, to the GUI's verify method.
 */
package unnamed;

import ro.ixsanix.ecr.EcrMainGuiImpl;

final class ActivateLicenseTask implements Runnable {

	private ActivateLicenseListener listener;

	ActivateLicenseTask(ActivateLicenseListener activateLicenseListener) {
		this.listener = activateLicenseListener;
	}

	@Override
	public final void run() {
		LicenseOperation operation = LicenseOperation.newLicense;
		String sn;
		// An empty serial number shows a warning asking whether to enter it manually; declining
		// aborts, accepting continues with an empty serial.
		if (StringUtils.isEmpty(sn = LicenseManager.getInstance().serialNumber)) {
			if (!Dialogs.askYesNo(EcrMainGuiImpl.getDialogParent(listener.gui), "Casa nedectata ! Introduceti manual numarul de ordine ? ", MessageKind.WARNING)) {
				return ;
			}
			else {
				sn = "";
				operation = LicenseOperation.newLicense;
			}
		}
		listener.gui.verify(operation, sn, LicenseManager.getInstance().cui);
	}

}
