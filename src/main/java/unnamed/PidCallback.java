package unnamed;

import java.util.Date;

import com.google.gson.Gson;

import ro.ixsanix.ecr.EcrPidJsonBean;
import ro.ixsanix.ecr.MODE;

/**
 * Single-instance guard callbacks: the PID file content for this start, and what happens when the
 * PID file names a running instance (it is reported and this start exits).
 */
public class PidCallback {
    private boolean nativeMode;
    private boolean singleMode;
    private String cmdFile;
    private String nativeDir;
    private PropertyStore propertyStore;

    public PidCallback(boolean nativeMode, boolean singleMode, String cmdFile, String nativeDir, PropertyStore propertyStore) {
        this.nativeMode = nativeMode;
        this.singleMode = singleMode;
        this.cmdFile = cmdFile;
        this.nativeDir = nativeDir;
        this.propertyStore = propertyStore;
    }

    /**
     * JSON of EcrPidJsonBean with the PID, the start time and the mode of this start.
     */
    public String createContent(int pid) {
        EcrPidJsonBean bean = new EcrPidJsonBean();
        bean.setProcessId(pid);
        bean.setStartedAt(DateFormats.formatDate(new Date(), DateFormats.dateTimeFormat));
        bean.setMode(singleMode ? MODE.SINGLE : nativeMode ? MODE.RESIDENT : MODE.NONE);
        return new Gson().toJson(bean);
    }

    /**
     * Another instance is running: this start is reported and ends.
     */
    public void onExistingPid(PidInfo existing) {
        String message = "FiscalWire ruleaza deja (PID " + existing.getProcessId() + ", pornit la " + existing.getStartedAt() + ").";
        if (singleMode) {
            message += " Fisierul de comanda " + cmdFile + " nu a fost procesat.";
        } else if (nativeMode) {
            message += " Fisierele din " + nativeDir + " sunt procesate de instanta pornita.";
        }
        AppLogger.warning(this, message);
        propertyStore.showAlert(message + " Programul se va inchide.", MessageKind.WARNING);
        CommonUtils.exit();
    }
}
