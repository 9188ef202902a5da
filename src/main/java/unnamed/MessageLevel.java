package unnamed;

/**
 * Level of a prevalidation message of a command-file line.
 */
public enum MessageLevel {
	ERROR, WARNING, IGNORE_FILE
}
