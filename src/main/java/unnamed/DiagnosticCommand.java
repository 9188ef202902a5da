/*
 * Command 0x5A whose data is always the text 1 followed by a tab.
 */
package unnamed;

public final class DiagnosticCommand extends Command2 {
    public DiagnosticCommand() {
        CMD = 0x5A;
    }

    @Override
    public final byte[] buildData() {
        return ("1" + '\t').getBytes();
    }
}
