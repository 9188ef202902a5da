/*
 * Command 0x23 that sends the given text plus a tab, encoded with the platform default charset.
 */
package unnamed;

public final class HeaderTextCommand extends Command2 {

    private String text;

    public HeaderTextCommand(String text) {
        this.text = text;
        CMD = 0x23;
    }

    @Override
    public final byte[] buildData() {
        return (text + '\t').getBytes();
    }
}
