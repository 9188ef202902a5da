package ro.ixsanix.ecr;

/**
 * The mode a running instance works in, as recorded in its PID file.
 */
public enum MODE {
    SINGLE, RESIDENT, NONE
}
