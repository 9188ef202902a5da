package unnamed;

import java.io.File;
import java.util.concurrent.Callable;

final class ParamsSyncTask implements Callable<Object> {
    private FiscalPrinterThread2 connection;
    private String sourcePath;
    private String subfolder;

    ParamsSyncTask(FiscalPrinterThread2 connection, String sourcePath, String subfolder) {
        this.connection = connection;
        this.sourcePath = sourcePath;
        this.subfolder = subfolder;
    }

    @Override
    public final Object call() {
        // The copy is always named after "params.json", not after sourcePath.
        String name = FiscalPrinterThread2.getFileName("params.json");
        // Skipped without an external report folder. Otherwise the target is that folder +
        // subfolder + "/", for example "ABC" and "/cfg" give "ABC/cfg/".
        if (StringUtils.isNotEmpty(connection.reportXmlExternalFolderRoot)) {
            File file = new File(sourcePath);
            FileUtils2.copyFile(file.getAbsolutePath(), connection.reportXmlExternalFolderRoot + subfolder + "/", name);
        }
        return null;
    }
}
