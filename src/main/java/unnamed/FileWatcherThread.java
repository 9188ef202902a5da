/*
 * Polls a directory every 100 ms while a license type is set and passes each file accepted by
 * RecentFileFilter to AppState.processFile, with deletion allowed. The two classes share a map
 * from absolute path to last-modified time, which stops a file from being printed again while its
 * modification time is unchanged. Each pass drops entries for files that no longer exist, and a
 * file whose processing returns false is removed from the map so a later pass retries it.
 */
package unnamed;

import java.io.File;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public final class FileWatcherThread extends Thread {

    private String extensions;
    private File directory;
    private String charset;
    /**
     * Package-visible because RecentFileFilter reads it: a file is accepted only after its
     * creation time is more than this many milliseconds in the past.
     */
    final long minAgeMillis;
    private EcrHandler driver;
    private File outputDir;
    private AppState appState;

    public FileWatcherThread(AppState appState, String exts, File dir, String cs, long millis, EcrHandler drv, File outputDir) {
        this.appState = appState;
        this.extensions = exts;
        this.directory = dir;
        this.charset = cs;
        this.minAgeMillis = millis;
        this.driver = drv;
        this.outputDir = outputDir;
    }

    @Override
    public final void run() {
        // The filter compares each entry as a suffix of the lowercased file name, so an entry
        // containing capitals never matches.
        Vector<String> exts = CommonUtils.split(extensions, ',');

        Map<String, FileTime> fileTimes = Collections.synchronizedMap(new LinkedHashMap<String, FileTime>());

        System.out.println("Starting native reader thread from dir : \"" + directory.getAbsolutePath() + "\" with charset : \"" + charset + "\" extensions : " + extensions);

        // Runs until the process ends; interrupts are ignored, and any exception in a pass is
        // logged so the loop goes on.
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ;
            }
            if(LicenseManager.getInstance().licenseType != null) {
                try {
                     Vector<String> filesToRemove = new Vector<String>();
                    for(String fileName: fileTimes.keySet()) {
                      File file = new File(fileName);
                      if(!file.exists()) {
                          filesToRemove.add(fileName);
                      }
                    }

                    for(String fileName: filesToRemove) {
                       fileTimes.remove(fileName);
                    }

                    File[] files;
                    if ((files = directory.listFiles(new RecentFileFilter(this, exts, fileTimes))) != null) {
                        if (files.length > 0) {
                            for (int index = 0; index < files.length; index++) {
                                File file = files[index];
                                // delete the file after copy
                                if(!appState.processFile(driver, file, charset, outputDir, true)) {
                                    fileTimes.remove(file.getAbsolutePath());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logException(this, ex);
                }
            }

        }
    }
}
