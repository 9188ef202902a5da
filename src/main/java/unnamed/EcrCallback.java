package unnamed;

import java.util.Date;

/**
 * What an EcrDriver reports back to its handler.
 */
public interface EcrCallback {

    /**
     * A job ended: done by the device, or refused (then with no receipt number). last: no other
     * job waits in the queue.
     */
    void onPrinted(ReceiptJob job, boolean last);

    /**
     * The device refused a job, which then ends.
     */
    void onError(String message);

    /**
     * The device clock, read before each job.
     */
    void onDate(Date deviceDate);
}
