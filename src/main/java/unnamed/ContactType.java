package unnamed;

/**
 * The kinds of contact a DateContact entry holds (the value of its "tip" key).
 */
public enum ContactType {
	Email, Tel
}
