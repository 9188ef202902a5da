package unnamed;

/**
 * Command codes of the Datecs old protocol (one byte after SEQ in the frame).
 */
public enum CommandCode {
    NOT_USED(0x00),
    OPEN_NON_FISCAL_RECEIPT(0x26),
    CLOSE_NON_FISCAL_RECEIPT(0x27),
    NON_FISCAL_TEXT(0x2A),
    OPEN_FISCAL_RECEIPT(0x30),
    SALE(0x31),
    SUBTOTAL(0x33),
    TOTAL(0x35),
    FISCAL_TEXT(0x36),
    CLOSE_FISCAL_RECEIPT(0x38),
    CANCEL_FISCAL_RECEIPT(0x3C),
    SET_DATE_TIME(0x3D),
    READ_DATE_TIME(0x3E),
    LAST_FISCAL_ENTRY(0x40),
    DAILY_REPORT(0x45),
    CASH_IN_OUT(0x46),
    STATUS(0x4A),
    TRANSACTION_STATUS(0x4C),
    DIAGNOSTIC_INFO(0x5A),
    TAX_NUMBER(0x63),
    DUPLICATE_RECEIPT(0x6D);

    private final byte id;

    CommandCode(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }

    /**
     * An id not listed gives NOT_USED.
     */
    public static CommandCode cmdForId(byte id) {
        for (CommandCode c : values())
            if (c.id == id)
                return c;
        return NOT_USED;
    }
}
