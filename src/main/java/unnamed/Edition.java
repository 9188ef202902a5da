/*
 * Product editions, each storing its feature level (0, 1, 2 or 9) as a double for FeatureLevelled.
 */
package unnamed;

public enum Edition implements FeatureLevelled {
	fiscalWireFree(0)
	,fiscalWireBasic(1)
	,fiscalWirePro(2)
	,fiscalWireUltimate(9);

	
	Edition(double featureLevel) { this.featureLevel = featureLevel; }
	private double featureLevel;
	
	public double getFeatureLevel() {
		return featureLevel;
	}

}
