package unnamed;

import java.util.Date;

import ro.ixsanix.ecr.datecsgen3.Generic;

/**
 * Answers of the datecsgen3 driver: the .nrb answer through each receipt writer of the handler,
 * refusals to the log and the device clock to AppState.syncClock.
 */
public final class GenericCallback implements EcrCallback {

    private final Generic generic;

    public GenericCallback(Generic generic) {
        this.generic = generic;
    }

    @Override
    public final void onPrinted(ReceiptJob job, boolean last) {
        // Report and cash jobs have no receipt number: the writers then only wake single mode.
        for (ReceiptWriter writer : generic.listeners) {
            writer.writeReceipt(job.getNrBonFiscal(), job.getNrZ(), job.getKey(), last, job.getNrBonWithinCurrentZ());
        }
        if (job.getNrBonFiscal() >= 0) {
            AppState.getInstance().setLastReceipt(job.getNrZ(), job.getNrBonWithinCurrentZ());
        }
    }

    @Override
    public final void onError(String message) {
        AppLogger.error(this, message);
        EcrLogger listener = AppState.getInstance().listener;
        if (generic.errorNotifications && listener != null) {
            listener.error(message, MessageKind.ERROR);
        }
    }

    @Override
    public final void onDate(Date deviceDate) {
        AppState.getInstance().syncClock(deviceDate);
    }
}
