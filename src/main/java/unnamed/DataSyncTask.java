/*
 * Copies one file, as a Callable task, into a subfolder of the connection's external report
 * folder. The copy keeps the name that FiscalPrinterThread2.getFileName derives from the source
 * path. The result is always null, so the caller learns nothing about the copy from it.
 */
package unnamed;

import java.util.concurrent.Callable;

final class DataSyncTask implements Callable<Object> {
    private FiscalPrinterThread2 connection;
    private String sourcePath;
    private String subfolder;

    DataSyncTask(FiscalPrinterThread2 connection, String sourcePath, String subfolder) {
        this.connection = connection;
        this.sourcePath = sourcePath;
        this.subfolder = subfolder;
    }

    @Override
    public final Object call() {
        String name = FiscalPrinterThread2.getFileName(this.sourcePath);
        // Skipped without an external report folder. Otherwise the target is that folder +
        // subfolder + "/".
        if (StringUtils.isNotEmpty(connection.reportXmlExternalFolderRoot)) {
            FileUtils2.copyFile(this.sourcePath, connection.reportXmlExternalFolderRoot + subfolder + "/", name);
        }
        return null;
    }
}
