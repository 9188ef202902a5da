package unnamed;

/**
 * Only PACKED replies carry data; every other status prints as its name alone.
 */
public final class FiscalReply
        /*
         * Mesaj primit de la casa de marcat, in baza caruia se
         * determina executia comenzii.
         */ {
    ReplyCode status;
    byte[] data;

    public FiscalReply() {
        status = ReplyCode.NOTHING;
    }

    @Override
    public final String toString() {
        String message = "";

        // Data is printed only for PACKED, because packed() is the only factory that sets it.
        if (status == ReplyCode.PACKED)
            message = status + " " + new String(data);
        else
            message += status;

        return message;
    }
}
