package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Fixed client data. Only the company name, the device serial and the date shift come from the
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

    public final String getVatNumber() {
        return "";
    }

    public final String getRegistrationNumber() {
        return "";
    }

    /**
     * This returns the productName constructor argument, while getProductName returns a constant.
     */
    public final String getCompanyName() {
        return productName;
    }

    public final String getCity() {
        return "";
    }

    public final String getStreet() {
        return "";
    }

    public final String getDeviceSerial() {
        return serialNumber;
    }

    public final int getVersionCode() {
        return 1;
    }

    public final String getYear() {
        return "2018";
    }

    public final String getEmail() {
        return "";
    }

    public final String getPhone() {
        return "";
    }

    public final String getProductName() {
        return "fiscalWireBasic";
    }

    public final Vector<String> getAdditionalInfo() {
        return new Vector<>();
    }

    /**
     * Today's date, moved through addDays by the counter held in zoneSettings.
     */
    public final Date getDate() {
        return Dialogs.addDays((new Date()), zoneSettings.getCounter());
    }
}
