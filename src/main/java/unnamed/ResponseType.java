package unnamed;

/**
 * SYN and NAK carry no bytes; only PACKED holds data, a sequence and status.
 */
public enum ResponseType
        /*
         * Tipul raspunsului primit de la casa de marcat.
         */ {
    NAK,

    SYN,

    PACKED
}
