package unnamed;

/**
 * The keys of the Licenta_App group of a licence file (JSON keys, exact spelling).
 */
public enum AttributeKey {
	sequence, hdd_id, data_expirare, tip_aplicatie, main_version, name
}
