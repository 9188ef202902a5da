package unnamed;

/**
 * Reply to command 56 (close fiscal receipt): "AllReceipt,FiscReceipt", the receipts of the
 * current Z period and the number of the fiscal receipt just closed.
 */
public final class Cmd56Response extends FiscalResponse {

    Cmd56Response(byte[] messageData) {
        super(CommandCode.CLOSE_FISCAL_RECEIPT, messageData);
    }

    public int getReceiptsInZ() {
        return Integer.parseInt(field(0));
    }

    public int getReceiptNumber() {
        return Integer.parseInt(field(1));
    }

    private String field(int i) {
        return new String(getDataBlock()).split(",")[i].trim();
    }
}
