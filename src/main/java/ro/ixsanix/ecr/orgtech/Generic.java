/*
 * Moves cash by queuing an "I;1;<amount>;" command, with the amount formatted by
 * ArgParser.formatAmount.
 */
package ro.ixsanix.ecr.orgtech;

import unnamed.ArgParser;
import unnamed.EcrHandler;

public class Generic extends EcrHandler {

	@Override
	public final void moveCash(double amount) {
		String cmd = "I;1;" + ArgParser.formatAmount(amount) + ";";
		this.ecrThread.enqueue(cmd);
	}

}
