/*
 * Tags the raw reply bytes with OPEN_FISCAL_RECEIPT and adds no parsing.
 */
package unnamed;

/**
 * Reply to command 48 (OPEN_FISCAL_RECEIPT).
 */
final class Cmd48Response extends FiscalResponse {

    Cmd48Response(byte[] messageData) {
        super(CommandCode.OPEN_FISCAL_RECEIPT, messageData);
    }
}
