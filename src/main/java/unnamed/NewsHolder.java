/*
 * Holds the listener NewsFetcher reaches to log fetched news.
 */
package unnamed;

public final class NewsHolder {
    public CashRegisterDetectListener daemon;

    public NewsHolder(CashRegisterDetectListener daemon){
        this.daemon = daemon;
    }
}
