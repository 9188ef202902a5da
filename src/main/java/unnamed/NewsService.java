/*
 * Lazily created singleton owning the news fetcher thread, which it names but does not start.
 */
package unnamed;

public final class NewsService {
    private static NewsService instance = null;
    public NewsHolder newsHolder;
    public Thread thread;
    public boolean active = false;

    /**
     * Synchronized so that concurrent first calls create one instance.
     */
    public final static synchronized NewsService getInstance(){
        if(instance == null){
            instance = new NewsService();
        }
        return instance;
    }

    private NewsService(){
        thread = new NewsFetcher(this);
        thread.setName("NewsThread");
    }

}
