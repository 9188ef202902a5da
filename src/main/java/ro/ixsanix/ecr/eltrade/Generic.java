package ro.ixsanix.ecr.eltrade;

import unnamed.EcrHandler;

public class Generic extends EcrHandler {

	/**
	 * Every command sent to the device ends with CR LF.
	 */
	private String lineEnd = "\r\n";

	@Override
	public final void onStart() {
		final String cmd = "$FI" + lineEnd;
		ecrThread.enqueue(cmd);
	}

	@Override
	public final void onStop() {
		final String cmd = "$FN" + lineEnd;
		ecrThread.enqueue(cmd);
	}
}
