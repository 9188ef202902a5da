/*
 * Half-up rounding helpers for doubles and boxed Doubles.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of amounts and quantities, half up.
 */
public final class MathUtils {

	public static double round(double value, int decimals) {
		// BigDecimal.valueOf starts from the double's shortest decimal string, so 2.675 rounded to
		// 2 decimals gives 2.68.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	public static Double round(Double value, int decimals) {
		// A null value throws NullPointerException when it is unboxed.
		return Double.valueOf(round(value.doubleValue(), decimals));
	}
}
