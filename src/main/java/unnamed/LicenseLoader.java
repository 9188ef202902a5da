/*
 * Loads a license file into this object's fields and reports each failure as a message in the
 * supplied MessageLog. loadLicense checks the path, the content and file-level validation, parses
 * the content into LicenseData and reads the expiry date. It then fills the label vectors through
 * loadCommonAttributes and loadAttributes before reading the sequence, the HDD id and the
 * normalized CUI fingerprint. It returns false at the first failed step, and fields filled before
 * that step keep their new values.
 */
package unnamed;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class LicenseLoader{
    private static final String logPrefix      = LicenseLoader.class.getSimpleName() + " : ";
    /**
     * The label vectors are only appended to, never cleared, so loading a second file adds to the
     * entries of the first.
     */
    public Vector<Label>        clients        = new Vector<Label>();
    private Vector<Label>       modules        = new Vector<Label>();
    private Vector<Label>       hddSerials     = new Vector<Label>();
    private Vector<Label>       commonAttrNames= new Vector<Label>();
    public Date                 expirationDate = null;
    public String sequence    = "";
    public String hddId	      = "";
    public String fingerprint = "";
    private MessageLog messages;
    public LicenseLoader(MessageLog messages){
        this.messages = messages;
    }

    /**
     * Returns true only when every step passes: the path exists and is not a directory, the
     * content is not blank, validateFile reports no errors, parsing succeeds, the expiry date
     * parses and the major version is a valid number.
     */
    public final boolean loadLicense(String filenamePath){
        File licenseFile;
        if((licenseFile = new File(filenamePath)).exists() && !licenseFile.isDirectory()){
            String fileContent;

            if(!LicenseRequests.isNotBlank(fileContent = LicenseRequests.readFileAsString(licenseFile))){
                messages.addMessage("Fisier de licenta gol!");
                return false;
            }
            Vector errors;
            // All validation errors are copied to the log, not just the first.
            if((errors = LicenseChecks.validateFile(licenseFile)).size() > 0){
                for(String msg : (Vector<String>)errors){
                    messages.addMessage(msg);
                }
                return false;
            }

            LicenseData l;
            if((l = LicenseRequests.parseLicense(fileContent)) == null) {
                messages.addMessage("Fisier licenta corupt. Eroare fatala!");
                return false;
            }

            String expStr = LicenseRequests.getAttributeValue(l, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name());
            Date expDate = null;
            String dataGenerareLicentaStr = "";
            // A date that fails to parse is only printed to standard error; unlike the other
            // failures, it adds nothing to the MessageLog.
            try {
                expDate = LicenseRequests.dateFormat.parse(expStr);
            } catch (ParseException e) {
                System.err.println(logPrefix + "Error while parsing date from JSON : " + expStr);
                e.printStackTrace();
                return false;
            }
            if(expDate != null){
                expirationDate = expDate;
                Date dataGenerare = l.getDataGenerare();
                // With no generation date in the license, the current time is used.
                if(dataGenerare == null) dataGenerare = new Date();
                dataGenerareLicentaStr = LicenseRequests.dateTimeFormat.format(dataGenerare);
            }

            // Common attributes are loaded before grouped ones; both append to the vectors even if
            // a later check fails.
            loadCommonAttributes(l.getCommonAttr());
            loadAttributes(l.getAttributes());
            String checksum			 = l.getChecksum();
            sequence 		         = LicenseRequests.getAttributeValue(l, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name());
            String clientName        = LicenseRequests.getAttributeValue(l, AttributeGroup.Licenta_App.name(), AttributeKey.name.name());
            String majorVersion      = LicenseRequests.getAttributeValue(l, AttributeGroup.Licenta_App.name(), AttributeKey.main_version.name());
            hddId                    = LicenseRequests.getAttributeValue(l, AttributeGroup.Licenta_App.name(), AttributeKey.hdd_id.name());
            String cui               = LicenseRequests.getCui(l);
            cui                      = Dialogs.normalizeCui(cui);
            // fingerprint holds the CUI after Dialogs.normalizeCui.
            fingerprint              = cui;

            // This check runs after all the fields above are assigned, so a missing version still
            // leaves them set.
            if(!LicenseRequests.isValidNumber(majorVersion)){
                messages.addMessage("Fisier de licenta incorect! Lipseste majorVersion!");
                return false;
            }else {
                int vnum = Integer.valueOf(majorVersion);
            }
        }else {
            messages.addMessage("Cale catre fisierul de licenta invalida");
            return false;
        }
        return true;
    }

    private void loadAttributes(Map<String, List<Map<String, String>>> attrs){
        for(String constantName : attrs.keySet()){
            List<Map<String, String>> attrGroup = attrs.get(constantName);
            // Group names match ignoring case.
            if(constantName.equalsIgnoreCase(AttributeGroup.Licenta_App.name())){

                // Only the first map of the group is read; get(0) throws on an empty list.
                Map<String, String> entries = attrGroup.get(0);
                String hddId		= entries.get(AttributeKey.hdd_id.name());

                hddSerials.add(new Label("hdd1SerNumber"));
                String clientName = entries.get(AttributeKey.tip_aplicatie.name());
                if(!LicenseRequests.isNotBlank(clientName)){
                    System.err.println(logPrefix + "Client name null or empty!");
                    // continue skips to the next attribute group, so a blank application type adds
                    // no client label.
                    continue;
                }else{
                    clients.add(new Label(clientName));
                }
            }else if(constantName.equalsIgnoreCase(AttributeGroup.Licenta_Module.name())){
                for(Map<String, String> entry : attrGroup){
                    String moduleName = entry.get(ModuleAttribute.nume.name()),
                            exclude   = entry.get(ModuleAttribute.exclude.name());
                    if(!LicenseRequests.isNotBlank(moduleName)){
                        System.err.println(logPrefix + "Invalid module entry! (" + entry + ")");
                        continue;
                    }else if(!LicenseRequests.isBooleanString(exclude)){
                        System.err.println(logPrefix + "Invalid module exclude value! (" + moduleName +")");
                        continue;
                    }else{
                        modules.add(new Label(moduleName));
                    }
                }
            }
        }
    }

    private void loadCommonAttributes(Map<String, String> attrs){
        // Only attribute names are recorded; their values are not kept.
        for(String attrName : attrs.keySet()){
            String attrValue = attrs.get(attrName);
            commonAttrNames.add(new Label(attrName));
        }
    }
}
