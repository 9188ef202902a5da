package unnamed;

import java.util.Date;

/**
 * What an EcrDriver reports back to its handler.
 */
public interface EcrCallback {

    /**
     * A job was done by the device. last: no other job waits in the queue.
     */
    void onPrinted(ReceiptJob job, boolean last);

    /**
     * The device refused a job, which is dropped.
     */
    void onError(String message);

    /**
     * The device clock, read before each job.
     */
    void onDate(Date deviceDate);
}
