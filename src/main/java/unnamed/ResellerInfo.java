/*
 * Serializable record of a reseller's and its root entity's licensing nodes, contact details,
 * contract numbers and expiry dates, and an online order URL, plus a stored checksum. Apart from
 * plain getters and setters, verifyChecksum recomputes a hash over the object's declared fields
 * and compares it with the stored checksum, so the set of fields and their values form the
 * checksum input.
 */
package unnamed;

import java.io.Serializable;
import java.util.Date;

/**
 * Reseller contact and contract details.
 */

public class ResellerInfo implements Serializable {
    private String rootEntityLicensingNode;
    private String resellerLicensingNode; // ex. 0001
    private String email;
    private String tel;
    private String numePartener;
    private String www;
    private String altele;
    private String backupContact;

    private String resellerContractNumber;
    private String rootEntityContractNumber;

    private String onlineOrderUrl;
    private Date resellerContractExpire;
    private Date rootEntityContractExpire;

    /**
     * Compared with the recomputed hash in verifyChecksum; as a declared field, it is also handed
     * to the input builder along with all the other fields.
     */
    private String checksum;


    /**
     * Leaves every field null; callers fill the record through the setters.
     */
    public ResellerInfo(){

    }

    public String getAltele() {
        return altele;
    }
    public void setAltele(String altele) {
        this.altele = altele;
    }
    public String getChecksum() {
        return checksum;
    }
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getNumePartener() {
        return numePartener;
    }
    public void setNumePartener(String numePartener) {
        this.numePartener = numePartener;
    }
    public Date getResellerContractExpire() {
        return resellerContractExpire;
    }
    public void setResellerContractExpire(Date resellerContractExpire) {
        this.resellerContractExpire = resellerContractExpire;
    }
    public String getResellerContractNumber() {
        return resellerContractNumber;
    }
    public void setResellerContractNumber(String resellerContractNumber) {
        this.resellerContractNumber = resellerContractNumber;
    }
    public String getResellerLicensingNode() {
        return resellerLicensingNode;
    }
    public void setResellerLicensingNode(String resellerLicensingNode) {
        this.resellerLicensingNode = resellerLicensingNode;
    }
    public Date getRootEntityContractExpire() {
        return rootEntityContractExpire;
    }
    public void setRootEntityContractExpire(Date rootEntityContractExpire) {
        this.rootEntityContractExpire = rootEntityContractExpire;
    }
    public String getRootEntityContractNumber() {
        return rootEntityContractNumber;
    }
    public void setRootEntityContractNumber(String rootEntityContractNumber) {
        this.rootEntityContractNumber = rootEntityContractNumber;
    }
    public String getRootEntityLicensingNode() {
        return rootEntityLicensingNode;
    }
    public void setRootEntityLicensingNode(String rootEntityLicensingNode) {
        this.rootEntityLicensingNode = rootEntityLicensingNode;
    }
    public String getTel() {
        return tel;
    }
    public void setTel(String tel) {
        this.tel = tel;
    }
    public String getWww() {
        return www;
    }
    public void setWww(String www) {
        this.www = www;
    }

    public String getBackupContact() {
        return backupContact;
    }

    public void setBackupContact(String backupContact) {
        this.backupContact = backupContact;
    }

    /**
     * Passes every declared field of ResellerInfo, including checksum and the private ones, to
     * LicenseChecks.buildChecksumInput, which returns the text to hash and writes the field order
     * it used into fieldOrder. The result is true only when the hash of that text equals the
     * stored checksum exactly, with case significant. Adding, removing or renaming a field changes
     * what the builder receives.
     */
    public boolean verifyChecksum(){
        String hashInput = "";
        StringBuffer fieldOrder = new StringBuffer();
        hashInput = LicenseChecks.buildChecksumInput(this, ResellerInfo.class.getDeclaredFields(), fieldOrder);
        // The field order is printed to both standard output and standard error for tracing.
        System.out.println("FieldOrder : " + fieldOrder);
        System.err.println("FieldOrder : " + fieldOrder);
        return CommonUtils.sha1Hash(hashInput).equals(checksum);
    }

    public String getOnlineOrderUrl() {
        return onlineOrderUrl;
    }

    public void setOnlineOrderUrl(String onlineOrderUrl) {
        this.onlineOrderUrl = onlineOrderUrl;
    }
}
