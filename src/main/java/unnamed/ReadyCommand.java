/*
 * Command 128 whose payload is always the text 1 followed by a tab.
 */
package unnamed;

public final class ReadyCommand extends Command2 {
    public ReadyCommand() {
	this.CMD = 128;
    }

    @Override
    public final byte[] buildData() {
	return "1\t".getBytes();
    }
}
