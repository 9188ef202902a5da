/*
 * Background loop that downloads a news text once a day, skips lines starting with #, and logs the
 * second field of each remaining line as a NEWS event.
 */
package unnamed;

import java.util.StringTokenizer;
import java.util.Vector;

final class NewsFetcher extends Thread {
    private NewsService service;

    NewsFetcher(NewsService service){
        super();
        this.service = service;
    }

    public final void run(){
        while(true){
            String newsUrl = "http://news.example/news_fw.txt";
            String fileContent = Dialogs.readUrlContent(newsUrl);

            // A null download counts as empty; StringTokenizer drops empty lines.
            StringTokenizer tok = new StringTokenizer(fileContent == null ? "" : fileContent, "\n");
            Vector<String> liniiNews = new Vector<String>();
            while(tok.hasMoreTokens()){
                String t = tok.nextToken();
                liniiNews.add(t);
            }

            for(String linieNew : liniiNews){
                if(linieNew.startsWith("#")){
                    continue; // e comentariu, trecem mai departe
                }

                String textNou = (String) Dialogs.splitFields(linieNew).get(1); //intotdeauna textul e pe locul al doilea, cel de-al doilea camp
                // Reached through newsHolder.daemon.daemon, so the service's newsHolder must be
                // set before the thread starts.
                service.newsHolder.daemon.daemon.logDeviceEvent(textNou, MessageLevel2.NEWS);
            }

            // 86400000 ms is 24 hours; an interrupt cuts the wait short and fetches again at once.
            try {Thread.sleep(86400000L);} catch(InterruptedException e){}
        }
    }

}
