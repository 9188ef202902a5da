/*
 * Hands out frame sequence bytes, 32 first and then 33 to 127 in a cycle, using a marker file
 * named after the given name plus _seq_ to carry state across restarts.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public final class SequenceCounter {
    private byte counter = 0;

    private File seqFile;

    public SequenceCounter(String filename) {
        this.seqFile = new File(filename + "_seq_");
    }

    public final byte nextSequenceValue() {
        // Only the first call sees 0; an existing marker means an earlier counter issued 32 and
        // nothing after it, so this one starts at 33.
        if (this.counter == 0) {
            if (this.seqFile.exists()) {
                try {
                    this.seqFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.counter = 33;
            } else {
                try {
                    File f = this.seqFile.getParentFile();
                    if (f != null)
                        if (!f.exists())
                            f.mkdirs();

                    this.seqFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.counter = 32;
            }
        } else if (this.counter == 32) {
            try {
                this.seqFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.counter++;
        } else if (ByteCodec.toUnsigned(counter) >= 0x7f) {
            // After 127 the next call wraps to 33, not 32.
            this.counter = 33;
        } else
            this.counter++;

        return this.counter;
    }

}
