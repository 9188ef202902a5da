package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Fixed client data. Only the CUI, the device serial and the date shift come from the
 * constructor; the other text fields are blank.
 */
public final class BasicFiscalInfo implements ClientInfo {
    private String productName;
    private String serialNumber;
    private FieldParts zoneSettings;

    public BasicFiscalInfo(String productName, String serialNumber, FieldParts zoneSettings) {
        this.productName = productName;
        this.serialNumber = serialNumber;
        this.zoneSettings = zoneSettings;
    }

    public final String getBdId() {
        return "";
    }

    public final String getClientName() {
        return "";
    }

    /**
     * This returns the productName constructor argument (the CUI), while getAppType returns a constant.
     */
    public final String getCui() {
        return productName;
    }

    public final String getCompany() {
        return "";
    }

    public final String getBrand() {
        return "";
    }

    public final String getHddId() {
        return serialNumber;
    }

    public final int getSequence() {
        return 1;
    }

    public final String getMainVersion() {
        return "2018";
    }

    public final String getEmail() {
        return "";
    }

    public final String getPhone() {
        return "";
    }

    public final String getAppType() {
        return "fiscalWireBasic";
    }

    public final Vector<String> getModules() {
        return new Vector<>();
    }

    /**
     * Today's date, moved through addDays by the counter held in zoneSettings.
     */
    public final Date getExpiryDate() {
        return Dialogs.addDays((new Date()), zoneSettings.getCounter());
    }
}
