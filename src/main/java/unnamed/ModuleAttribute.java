package unnamed;

/**
 * The keys of one Licenta_Module entry (JSON keys, exact spelling).
 */
public enum ModuleAttribute {
	nume, exclude
}
