/*
 * Sends X and Z report requests as text commands queued on the inherited ecrThread.
 */
package ro.ixsanix.ecr.eltrade;

import unnamed.EcrHandler;

public class Generic extends EcrHandler {

	/**
	 * Each command ends with a carriage return and line feed.
	 */
	private String lineEnd = "\r\n";

	@Override
	public final void printXReport() {
		final String cmd = "$FI" + lineEnd;
		ecrThread.enqueue(cmd);
	}

	@Override
	public final void printZReport() {
		final String cmd = "$FN" + lineEnd;
		ecrThread.enqueue(cmd);
	}
}
