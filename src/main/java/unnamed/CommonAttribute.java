package unnamed;

/**
 * The keys of a licence's common attributes (commonAttr; JSON keys, exact spelling).
 */
public enum CommonAttribute {
	cui, brand, societate
}
