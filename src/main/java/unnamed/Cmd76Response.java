/*
 * Tags the raw reply bytes with TRANSACTION_STATUS and adds no parsing.
 */
package unnamed;

/**
 * Reply to command 76 (TRANSACTION_STATUS).
 */
final class Cmd76Response extends FiscalResponse {

    Cmd76Response(byte[] messageData) {
        super(CommandCode.TRANSACTION_STATUS, messageData);
    }
}
