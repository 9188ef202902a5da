/*
 * Represents a reply from the device as SYN, NAK or a packed frame, and decodes status flags from
 * the frame's last six bytes at construction. buildPacked chooses a subclass from the command byte
 * at index 1, and isResponseToRequest pairs a packed reply with the request whose command and
 * sequence byte it repeats. SYN and NAK are shared instances with no data, so their status is
 * null.
 */
package unnamed;

import java.util.EnumSet;

public class FiscalResponse extends FiscalCommand
        /*
         * Raspunsul casei de marcat la cerere.
         */ {
    private final static FiscalResponse SYN_MESSAGE = new SynResponse(CommandCode.NOT_USED, ResponseType.SYN);
    private final static FiscalResponse NAK_MESSAGE = new NakResponse(CommandCode.NOT_USED, ResponseType.NAK);
    private ResponseType type;
    private EnumSet<ErrorFlag> status;
    private byte[] messageData;

    public FiscalResponse(CommandCode cid, ResponseType type, byte[] messageData) {
        super(cid);

        this.messageData = messageData;

        if (type == null)
            throw new NullPointerException("type is null");

        this.type = type;
        // Null data yields null status, and so does an array shorter than six bytes, because
        // parseStatus catches the index error.
        this.status = FrameUtils.parseStatus(this.messageData);
        // For a packed frame, byte 0 is taken as the sequence byte that isResponseToRequest
        // compares.
        if (type == ResponseType.PACKED && messageData != null)
            this.setSeq(messageData[0]);
    }

    public FiscalResponse(CommandCode cid, byte[] messageData) {
        this(cid, ResponseType.PACKED, messageData);
    }

    public byte[] getDataBlock() {
        // Skips the first two bytes and drops the last seven; a 20-byte message gives 11 bytes,
        // copied from indices 2 to 12.
        byte[] dataBlock = new byte[messageData.length - 7 - 2];
        System.arraycopy(messageData, 2, dataBlock, 0, dataBlock.length);

        return dataBlock;
    }

    @Override
    public final byte[] buildDataBytes() {
        return null;
    }

    @Override
    public final byte[] buildRawMessage() {
        return null;
    }

    public ResponseType getType() {
        return type;
    }

    public static FiscalResponse buildSyn() {
        return SYN_MESSAGE;
    }

    public static FiscalResponse buildNak() {
        return NAK_MESSAGE;
    }

    /**
     * A null array yields a plain packed response with command NOT_USED and null status; otherwise
     * the byte at index 1 picks the subclass, and any byte without its own subclass is mapped
     * through CommandCode.cmdForId.
     */
    public static FiscalResponse buildPacked(byte[] messageData) {
        if (messageData == null)
            return new FiscalResponse(
                    CommandCode.NOT_USED, ResponseType.PACKED, messageData);

        else
            switch (messageData[1]) {
                case '0':
                    return new Cmd48Response(messageData);

                case '1':
                    return new Cmd49Response(messageData);

                case '>':
                    return new Cmd62Response(messageData);

                case 'L':
                    return new Cmd76Response(messageData);

                case '8':
                    return new Cmd56Response(messageData);

                case '&':
                    return new Cmd38Response(messageData);

                case '5':
                    return new Cmd53Response(messageData);

                default:
                    return new FiscalResponse(CommandCode.cmdForId(messageData[1]), ResponseType.PACKED, messageData);
            }
    }

    public boolean isSyn() {
        if (this.type == ResponseType.SYN)
            return true;
        return false;
    }

    public boolean isNak() {
        if (this.type == ResponseType.NAK)
            return true;
        return false;
    }

    public boolean isPacked() {
        if (this.type == ResponseType.PACKED)
            return true;
        return false;
    }

    public boolean isResponseToRequest(CommandRequest request) {
        boolean r = false;

        // A null request, or a SYN or NAK response, never matches.
        if (request != null)
            if (this.isPacked())
                r = (request.getCMD() == this.getCMD()) && (request.getSEQ() == this.getSEQ());

        return r;
    }

    public EnumSet<ErrorFlag> getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "\n\tResponse {" +
                "\n\t\ttype=" + this.type +
                "\n\t\tstatus=" + this.status +
                "\n\t}";
    }

}
