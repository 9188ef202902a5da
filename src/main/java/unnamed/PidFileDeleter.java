/*
 * Shutdown-hook thread that deletes its file if the file still exists; whether the delete succeeds
 * is not checked.
 */
package unnamed;

import java.io.File;

final class PidFileDeleter extends Thread {

    private File file;

    PidFileDeleter(File file) {
        this.file = file;
    }

    @Override
    public final void run() {
        if (file.exists()) {
            file.delete();
        }
    }
}
