package unnamed;

/**
 * Hooks for user messages, confirmations, device status, print requests, receipt lines and
 * progress updates.
 */
public interface PrinterCallback {
    void showMessage(String msg);

    void showError(String msg);

    void showWarning(String msg);

    boolean confirm(String msg);

    void onStatus(ReportResponse statusResponse);

    void onPrintRequest(PrintRequest printRequest, String recoverySessionId, boolean doCutPaper);

    void printLine(String line, int align, int fontSize, boolean bold, int x);

    void onItem(TextResponse itemTextResponse);

    void onPayment(DateTimeResponse fiscalMode);

    void onError(VatRatesResponse errResp);

    void onText(TotalResponse2 ncTextResponse);

    void refresh();

    void setProgress(int progress);
}
