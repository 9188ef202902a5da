package unnamed;

/**
 * Hooks for user messages, confirmations, report replies, print outcomes, the numbers of an opened
 * receipt, the device's tax code, clock and VAT rates, and the speed to save in the settings.
 */
public interface PrinterCallback {
    void showMessage(String msg);

    void showError(String msg);

    void showWarning(String msg);

    boolean confirm(String msg);

    void onReport(ReportResponse report);

    void onPrintRequest(PrintRequest printRequest, String orderKey, boolean lastInQueue);

    void onReceiptPrinted(String orderKey, int receiptNumber, int zNumber, boolean lastInQueue, int receiptInZ);

    void onTaxCode(TextResponse taxCode);

    void onDateTime(DateTimeResponse dateTime);

    void onVatRates(VatRatesResponse vatRates);

    void onReceiptOpened(TotalResponse2 receiptNumbers);

    void refresh();

    void saveSpeed(int speed);
}
