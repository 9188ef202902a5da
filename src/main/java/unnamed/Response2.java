package unnamed;

/**
 * Base of the parsed replies of the new-generation Datecs protocol. Each subclass is built from
 * the reply data split on TAB, whose first field is the device error code ("0" = OK).
 */
public abstract class Response2 {
}
