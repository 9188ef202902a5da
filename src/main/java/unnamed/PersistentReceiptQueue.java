/*
 * Keeps the pending receipts in memory and writes the whole list through saveReceipts after every
 * add or remove. This way the file at a fixed relative path mirrors the queue. Subclasses choose
 * the file format through loadReceipts and saveReceipts, and every public operation is
 * synchronized on the instance.
 */
package unnamed;

import java.io.File;
import java.util.Vector;

public abstract class PersistentReceiptQueue {
    private String filePath = "_ecr_aclas_persistent_products_list_0";
    private Vector<Receipt> receipts;

    public PersistentReceiptQueue() {
        File file = new File(filePath);
        if (!file.exists()) {
            // no data file yet: start with an empty queue and create it
            receipts = new Vector<Receipt>();
            saveReceipts(receipts, filePath);
        } else {
            receipts = loadReceipts(filePath);
        }
    }

    public abstract Vector<Receipt> loadReceipts(String filePath);

    public abstract void saveReceipts(Vector<Receipt> receipts, String filePath);

    public synchronized final void addReceipt(Receipt receipt) {
        // A null receipt is ignored and triggers no save.
        if (receipt != null) {
            receipts.add(receipt);
            saveReceipts(receipts, filePath);
        }
    }

    public synchronized final void removeReceipt(Receipt receipt) {
        receipts.remove(receipt);
        saveReceipts(receipts, filePath);
    }

    /**
     * An empty queue makes this throw; FiscalPrinterThread calls it only after getReceiptCount is
     * above zero.
     */
    public synchronized final Receipt getFirstReceipt() {
        return receipts.get(0);
    }

    public synchronized final int getReceiptCount() {
        return receipts.size();
    }
}
