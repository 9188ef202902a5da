/*
 * Reads extra receipt settings after the common EcrHandler properties have been loaded.
 */
package ro.ixsanix.ecr.elcom;

import java.util.Properties;

import unnamed.EcrHandler;

public class Generic extends EcrHandler
{

	@Override
	public final void loadProperties(final Properties ecrProperties)
	{
		// Base properties are loaded first, so they are already applied if a later parse throws.
		super.loadProperties(ecrProperties);

		/** unitate de masura pentru produs */
		final int unitateMasura = Integer.parseInt(ecrProperties.getProperty("unitateMasura", "1"));

		/** cota TVA default */
		final int tvaDefault = Integer.parseInt(ecrProperties.getProperty("tvaDefault", "1"));

		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
		// such as "yes" or "1", reads as false.
		final boolean forceTotal = Boolean.parseBoolean(ecrProperties.getProperty("forceTotal", "false"));

		final boolean paymentAsFloat = Boolean.parseBoolean(ecrProperties.getProperty("paymentAsFloat", "false"));

		final boolean paymentReplaceDotWithComma = Boolean.parseBoolean(ecrProperties.getProperty(
				"paymentReplaceDotWithComma", "false"));

		final boolean discountLaLinie = Boolean.parseBoolean(ecrProperties.getProperty("discountLaLinie", "false"));

		// Integer.parseInt throws NumberFormatException on a value that is not a whole number,
		// such as "2.5", and loading stops there.
		final int totalDecimalPlaces = Integer.parseInt(ecrProperties.getProperty("totalDecimalPlaces", "2"));
	}

}
