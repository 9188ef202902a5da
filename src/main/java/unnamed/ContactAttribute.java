package unnamed;

/**
 * The keys of one DateContact entry (JSON keys, exact spelling).
 */
public enum ContactAttribute {
	tip, valoare
}
