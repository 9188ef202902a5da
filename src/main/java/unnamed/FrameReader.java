/*
 * Splits the incoming byte stream into replies: single control bytes become signal replies, and
 * everything from STX through ETX plus the four following bytes becomes one packed reply.
 * processBytes keeps its state and partial frame between calls, so a frame split across reads is
 * reassembled; the checksum is not checked here.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import purejavacomm.SerialPort;

public final class FrameReader extends ProtocolInputStream {
    /**
     * 0 waits between frames, 1 collects up to ETX, and 2 to 5 collect the four checksum bytes.
     */
    private int state;
    private byte[] buffer;
    private int bufferLength;

    public FrameReader(InputStream is, SerialPort port) {
        super(is, port);

        this.state = 0;
        // A frame, from STX through the four checksum bytes, starts in these 1024 bytes; a longer
        // one, or one whose ETX was lost, doubles them.
        this.buffer = new byte[1024];
        this.bufferLength = 0;
    }

    @Override
    protected final void processBytes(byte[] buffer, int bytesRead) {
        int i;
        byte b;

        i = 0;
        while (i < bytesRead) {
            // Checked before every stored byte, so the writes below stay inside the buffer.
            if (this.bufferLength == this.buffer.length)
                this.buffer = Arrays.copyOf(this.buffer, this.buffer.length * 2);
            switch (state) {
                case 0:
                    switch (b = buffer[i++]) {
                        case 6: // ACK
                            this.enqueue(FrameBuilder.ack());
                            break;

                        case 5: // ENQ
                            this.enqueue(FrameBuilder.enquire());
                            break;

                        case 21: // NAK
                            this.enqueue(FrameBuilder.nack());
                            break;

                        case 4: // EOT
                            this.enqueue(FrameBuilder.end());
                            break;

                        case (byte) '@':
                            this.enqueue(FrameBuilder.error());
                            break;

                        default:
                            // Any other byte outside a frame is dropped.
                            if (b == 2) { // STX
                                this.buffer[this.bufferLength++] = b;
                                this.state = 1;
                            }
                    }

                    break;

                case 1:
                    // Inside a frame, control bytes such as ACK are stored as data, not signalled.
                    this.buffer[this.bufferLength++] = b = buffer[i++];
                    if (b == 3) // ETX
                        this.state = 2;

                    break;

                // Dupa ETX urmeaza 4 octeti de checksum.
                case 2:
                    this.buffer[this.bufferLength++] = buffer[i++];
                    this.state = 3;
                    break;

                case 3:
                    this.buffer[this.bufferLength++] = buffer[i++];
                    this.state = 4;
                    break;

                case 4:
                    this.buffer[this.bufferLength++] = buffer[i++];
                    this.state = 5;
                    break;

                case 5:
                    this.buffer[this.bufferLength++] = buffer[i++];

                    // Copies only the filled part, so the reused buffer can be reset for the next
                    // frame.
                    byte[] b1 = new byte[this.bufferLength];
                    System.arraycopy(this.buffer, 0, b1, 0, this.bufferLength);

                    this.enqueue(FrameBuilder.packed(b1));

                    this.state = 0;
                    this.bufferLength = 0;
                    break;
            }
        }
    }

    @Override
    public final Object readReply(int timeout) throws IOException {
        FiscalReply reply;

        reply = (FiscalReply) super.readReply(timeout);
        if (reply == null)
            reply = new FiscalReply();

        return reply;
    }

}
