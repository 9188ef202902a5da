/*
 * Command 0x27 whose data is 1 plus a tab when the footer is to be ignored, and empty otherwise.
 */
package unnamed;

public final class FooterCommand extends Command2 {

    private boolean ignoreFooter = false;

    public FooterCommand(boolean ignoreFooter) {
        CMD = 0x27;
        this.ignoreFooter = ignoreFooter;
    }

    @Override
    public final byte[] buildData() {
        if (ignoreFooter) {
            return ("1" + '\t').getBytes();
        } else {
            return new byte[0];
        }
    }
}
