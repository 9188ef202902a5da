/*
 * Tags the raw reply bytes with OPEN_NON_FISCAL_RECEIPT and adds no parsing.
 */
package unnamed;

/**
 * Reply to command 38 (OPEN_NON_FISCAL_RECEIPT).
 */
final class Cmd38Response extends FiscalResponse {

    Cmd38Response(byte[] messageData) {
        super(CommandCode.OPEN_NON_FISCAL_RECEIPT, messageData);
    }
}
