/*
 * Loads the common EcrHandler properties, then sets decimalPlaces to 2 no matter what the
 * properties hold; moveCash does nothing.
 */
package ro.ixsanix.ecr.optima;

import java.util.Properties;

import unnamed.EcrHandler;

public class Optikey extends EcrHandler {

	@Override
	public final void moveCash(double amount) {

	}


	@Override
	public final void loadProperties(Properties ecrProperties) {
		super.loadProperties(ecrProperties);

		// A non-numeric denumireCharLength makes parseInt throw before decimalPlaces is set.
		Integer.parseInt(ecrProperties.getProperty("denumireCharLength", "12"));
		this.decimalPlaces = 2;

		String departamentComentarii = ecrProperties.getProperty("departamentComentarii", "3");
	}
}
