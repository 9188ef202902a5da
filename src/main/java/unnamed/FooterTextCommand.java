/*
 * Command 0x2F that sends the given text plus a tab, encoded with the platform default charset.
 */
package unnamed;

public final class FooterTextCommand extends Command2 {

    private String text;

    public FooterTextCommand(String text) {
        this.text = text;
        CMD = 0x2F;
    }

    @Override
    public final byte[] buildData() {
        return (text + '\t').getBytes();
    }
}
