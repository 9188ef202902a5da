/*
 * SYN reply without data, so its status is null; prints as SYN.
 */
package unnamed;

/**
 * Syn.
 */
final class SynResponse extends FiscalResponse {
    SynResponse(CommandCode id, ResponseType type) {
        super(id, type, null);
    }

    @Override
    public final String toString() {
        return "SYN";
    }
}
