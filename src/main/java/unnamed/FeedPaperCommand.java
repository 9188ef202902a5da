/*
 * Command 0x21 with no parameters; buildData returns an empty array.
 */
package unnamed;

public final class FeedPaperCommand extends Command2 {
    public FeedPaperCommand() {
        CMD = 0x21;
    }

    @Override
    public final byte[] buildData() {
        return new byte[0];
    }
}
