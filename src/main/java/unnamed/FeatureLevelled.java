/*
 * Exposes a numeric feature level; Edition implements it for each edition.
 */
package unnamed;

public interface FeatureLevelled {
	public double getFeatureLevel();
}
