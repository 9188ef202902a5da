/*
 * Checks a license operation against a CUI and a serial number.
 */
package unnamed;

public interface Verifier {
    boolean verify(LicenseOperation licenseOpreation, String cui, String sn);
}
