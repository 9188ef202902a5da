package unnamed;

/**
 * A double that a called method fills in for its caller.
 */
public final class DoubleHolder {
	public double value;
}
