package unnamed;

public enum ReplyCode
        /*
         * Tipul raspunsului primit de la casa de marcat.
         */ {
    /**
     * NOTHING is the default for a new FiscalReply and marks that no reply was read.
     */
    NACK,
    ACK,
    ERROR,
    END,
    ENQUIRE,
    PACKED,
    NOTHING
}
