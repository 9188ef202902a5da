/*
 * Command 0x38 with no parameters; buildData returns an empty array.
 */
package unnamed;

public final class CutPaperCommand extends Command2 {

    public CutPaperCommand() {
        CMD = 0x38;
    }

    @Override
    public final byte[] buildData() {
        return new byte[0];
    }
}
