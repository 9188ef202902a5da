/*
 * Accepts a file for the watcher when its lowercased name ends with one of the extensions, its
 * last-modified time differs from the time stored for its path, and it is older than the watcher's
 * minimum age. Accepting records the new modification time in the map shared with
 * FileWatcherThread.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Vector;

final class RecentFileFilter implements FilenameFilter {

    private Vector extensions;
    private Map fileTimes;
    private FileWatcherThread reader;

    RecentFileFilter(FileWatcherThread reader, Vector extensions, Map fileTimes) {
        this.reader = reader;
        this.extensions = extensions;
        this.fileTimes = fileTimes;
    }

    @Override
    public final boolean accept(File dir, String name) {
        String nameLowerCase = name.toLowerCase();
        boolean valid = false;
        extensionLoop:
        for (String ext : (Vector<String>) extensions) {
            if (nameLowerCase.endsWith(ext)) {
                File file = new File(dir, name);
                Path file2 = file.toPath();
                BasicFileAttributes attribs;
                try {
                    attribs = Files.readAttributes(file2, BasicFileAttributes.class);
                    FileTime creationTime = attribs.creationTime();
                    FileTime lastModifiedTime = attribs.lastModifiedTime();
                    FileTime oldTime = (FileTime) fileTimes.get(file.getAbsolutePath()); // can be null
                    // An unchanged modification time means the file was already accepted, while a
                    // changed time lets a rewritten file through again.
                    if (oldTime != null && lastModifiedTime.equals(oldTime)) {
                        valid = false;
                        break;
                    }
                    // Age is measured from creation time; for example, with minAgeMillis 2000 a
                    // file created 1,500 ms ago is refused and retried on a later poll, and
                    // exactly 2,000 ms is still refused.
                    if ((creationTime.toMillis() + reader.minAgeMillis) >= System.currentTimeMillis()) {
                        AppLogger.info(this, "File is not old enough : " + file.getAbsolutePath());
                        valid = false;
                    } else {
                        // The time is stored before processFile runs, so the file is not accepted
                        // twice; FileWatcherThread removes the entry when processing fails.
                        fileTimes.put(file.getAbsolutePath(), lastModifiedTime);
                        AppLogger.info(this, "Accepted file : " + file.getAbsolutePath() + " creationtime : " + creationTime + " modifiedtime : " + attribs.lastModifiedTime());
                        valid = true;
                    }
                } catch (IOException ex) {
                    AppLogger.logException(this, ex);
                    // could not read attribs
                }

                // Only the first matching extension is checked; any outcome ends the loop.
                break extensionLoop;
            }
        }
        return valid;
    }
}
