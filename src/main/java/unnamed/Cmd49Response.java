package unnamed;

/**
 * Reply to command 49 (SALE).
 */
final class Cmd49Response extends FiscalResponse {

    Cmd49Response(byte[] messageData) {
        super(CommandCode.SALE, messageData);
    }
}
