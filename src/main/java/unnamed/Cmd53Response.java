package unnamed;

/**
 * Reply to command 53 (TOTAL).
 */
final class Cmd53Response extends FiscalResponse {

    Cmd53Response(byte[] messageData) {
        super(CommandCode.TOTAL, messageData);
    }
}
