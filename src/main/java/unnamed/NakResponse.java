/*
 * NAK reply without data, so its status is null; prints as NAK.
 */
package unnamed;

final class NakResponse extends FiscalResponse  {
    NakResponse(CommandCode id, ResponseType type) {
        super(id, type, null);
    }

    @Override
    public final String toString() {
        return "NAK";
    }
}
