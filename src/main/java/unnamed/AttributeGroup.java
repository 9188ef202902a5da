package unnamed;

/**
 * The attribute groups of a licence file and of its Memshare microsheets. The names are the JSON
 * keys, so their spelling is exact.
 */
public enum AttributeGroup {
	Licenta_App, Licenta_Module, Licenta_Attr_Comune, DateContact
}
