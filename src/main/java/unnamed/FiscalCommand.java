/*
 * Holds a command code and a one-byte sequence number and turns them, plus the data bytes a
 * subclass supplies, into a frame: SOH, a length byte, sequence, command id, data, byte 5, four
 * checksum digits and ETX. The sequence is transient, so a deserialized command carries 0 until
 * setSeq is called.
 */
package unnamed;

import java.io.Serializable;

public abstract class FiscalCommand implements Serializable {
    private CommandCode cmd;
    private transient byte seq;

    public FiscalCommand(CommandCode cmd) {
        this.seq = ' ';

        if (cmd == null)
            throw new NullPointerException();

        this.cmd = cmd;
    }

    public final CommandCode getCMD() {
        return this.cmd;
    }

    public final void setSeq(byte seq) {
        this.seq = seq;
    }

    public final byte getSEQ() {
        return this.seq;
    }

    public abstract byte[] buildDataBytes();

    public byte[] buildRawMessage() {
        byte[] dataBytes = this.buildDataBytes();
        byte[] msg = new byte[10 + (dataBytes == null ? 0 : dataBytes.length)];

        msg[0] = 1;

        // msg.length - 1 (SOH) - 4 (checksum) - 1 (ETX) + ' '
        msg[1] = (byte) (msg.length - 6 + 32);

        msg[2] = this.getSEQ();
        msg[3] = this.getCMD().getId();

        if (dataBytes != null && dataBytes.length > 0)
            System.arraycopy(dataBytes, 0, msg, 4, dataBytes.length);

        msg[msg.length - 1] = 3;

        // Byte 5 lies inside the checksummed range, indices 1 to length-6.
        msg[msg.length - 6] = 5;
        FrameUtils.appendChecksum(msg, msg.length - 5);

        return msg;
    }

}
