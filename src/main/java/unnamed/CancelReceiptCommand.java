/*
 * Carries no parameters, so buildData always returns an empty array.
 */
package unnamed;

/**
 * {@code 0x3C}
 */
public final class CancelReceiptCommand extends Command2 {

    public CancelReceiptCommand() {
        CMD = 0x3C;
    }

    @Override
    public final byte[] buildData() {
        return new byte[0];
    }
}
