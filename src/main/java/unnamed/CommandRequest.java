/*
 * Base for outgoing commands that seals frame building, leaving subclasses only their data bytes.
 */
package unnamed;

public abstract class CommandRequest extends FiscalCommand {

    public CommandRequest(CommandCode cmd) {
        super(cmd);
    }

    @Override
    public final byte[] buildRawMessage() {
        return super.buildRawMessage();
    }
}
