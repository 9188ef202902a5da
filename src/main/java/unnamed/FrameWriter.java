/*
 * Output stream for frames, adding nothing to its base stream class.
 */
package unnamed;

import java.io.OutputStream;

public final class FrameWriter extends ProtocolOutputStream {

    public FrameWriter(OutputStream os) {
        super(os);
    }
}
