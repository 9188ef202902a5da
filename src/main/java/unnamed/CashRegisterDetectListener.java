/*
 * Reacts to a detected cash register. It logs the serial number and the normalized fiscal code,
 * then stores both in the shared AppState. It loads licenses for that pair and logs any errors to
 * the daemon. It then enables the state, installs a new news holder and starts the news service
 * thread if it is not yet active.
 */
package unnamed;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class CashRegisterDetectListener
        implements MessageCallback {

    public final EcrMainDaemon daemon;

    private AppState state;

    public CashRegisterDetectListener(EcrMainDaemon daemon, AppState state) {
        this.daemon = daemon;
        this.state = state;
    }

    @Override
    public final void handle(String serialNumber, String cui) {
        // The normalized code feeds the log message, the state and the license lookup, so all
        // three see the same form.
        String _cuiNormalized = Dialogs.normalizeCui(cui);
        String _message = "CASA DETECTATA : " + serialNumber + " - CUI " + _cuiNormalized
                + " (" + DateFormats.dateTimeFormat.format(new Date()) + ")";
        AppLogger.log(this, _message);
        daemon.logDeviceEvent(_message, MessageLevel2.ERROR);

        // actualizam setarile
        state.fiscalNumber = serialNumber;
        state.setCif(_cuiNormalized);

        // incarcam licentele pentru casa detectata
        Vector licenseResultErrors;
        if ((licenseResultErrors = LicenseManager.getInstance().loadLicenses(serialNumber, _cuiNormalized, "licenses"))
                != null && licenseResultErrors.size() > 0) {
            Iterator _it = licenseResultErrors.iterator();
            while (_it.hasNext()) {
                AppLogger.error(EcrMainGuiImpl.class.getName(), (String) _it.next());
            }
            daemon.logLines(licenseResultErrors, "Erori de licentiere");
        }

        state.enabled = true;

        NewsService.getInstance().newsHolder = new NewsHolder(this);
        NewsService _newsService = NewsService.getInstance();
        // The active flag stops a later detection from starting the same thread a second time,
        // which a Java Thread does not allow. The holder is still replaced on every detection.
        if (!_newsService.active) {
            _newsService.thread.start();
            _newsService.active = true;
        }

    }

}
