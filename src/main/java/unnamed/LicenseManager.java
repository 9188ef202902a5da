/*
 * Chooses the license that decides which features are on. loadLicenses gathers license.json from
 * the working directory and each file in the licenses folder whose name ends in json, reads each
 * with readLicense, and moves files that are rejected or expired into subfolders. It then picks
 * one of the remaining candidates. setLicense clears the shared feature list, and applyLicenseType
 * refills it according to the edition, after which hasFeature answers queries from that list. All
 * of this state lives in one lazily created instance.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Vector;

public final class LicenseManager {
    /**
     * Created on the first call to getInstance and reused after that.
     */
    private static LicenseManager instance = null;
    public String serialNumber;
    public String cui;
    /**
     * Flags granted by the chosen edition; cleared and refilled by setLicense and read by
     * hasFeature, always under the instance lock.
     */
    private Vector<FeatureFlag> features = new Vector<FeatureFlag>();
    public Edition licenseType = null;

    /**
     * The license picked by loadLicenses, or null when the picked one had no edition.
     */
    public LicenseState license;

    private LicenseManager() {
        new Date();
    }
    /**
     * Synchronized so that two threads calling at once still end up sharing one instance.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) instance = new LicenseManager();
        return instance;
    }

    /**
     * Returns a list holding one message when no candidate is found, and null once a license has
     * been applied.
     */
    public Vector<String> loadLicenses(String dev, String cn, String licensesPath) {
        Vector<String> allMessages = new Vector<String>();

        serialNumber = dev;
        cui = cn;

        File dir = new File(licensesPath);
        // Created when missing so the folder exists for the listing below.
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // Base path for the invalidfiles, expired and oldies subfolders that files are moved into.
        String dirPath = dir.getAbsolutePath();
        File licenses[] = dir.listFiles(new JsonFileFilter());

        Vector<String> licensesList = new Vector<String>();
        // license.json is checked first

        File pre = new File("license.json");
        // Queued before the folder's files, so a license.json in the working directory is read
        // first.
        if(pre.exists() && pre.isFile())
            licensesList.add(pre.getAbsolutePath());

        for(File licFile : licenses) {

            licensesList.add(licFile.getAbsolutePath());
        }

        Vector<LicenseState> possibleLicenses = new Vector<LicenseState>();

        for(String licensePath: licensesList) {
            LicenseState license = readLicense(licensePath, dev, cn);
            File file = new File(licensePath);

            // extendable marks a file the loader rejected or that failed to parse; such files are
            // moved to invalidfiles and never considered.
            if(license.extendable) {
                FileUtils2.moveFile(file, new File(dirPath + File.separator + "invalidfiles"));
                continue;
            }

            // readLicense sets active when the serial or CUI does not match, so only matching
            // files pass here; of those, the ones isExpired reports as expired are moved and the
            // rest become candidates.
            if(!license.active) {
                if(license.isExpired()) {
                    FileUtils2.moveFile(file, new File(dirPath + File.separator + "expired"));
                } else {
                    possibleLicenses.add(license);
                }
            }
        }

        // Zero candidates returns the one message; exactly one is applied directly below.
        if(possibleLicenses.size() <= 0) {
            allMessages.add("Nu am gasit nici o licenta valida in directorul 'licenses' pentru serie aparat " + dev + " si CUI " + cn);
            return allMessages;
        } else if (possibleLicenses.size() > 1) {
            // pick the license with the most days left, then the highest feature level

            Vector<LicenseState> expired = new Vector<LicenseState>();
            LicenseState maxedLicense = null;

            for(LicenseState l: possibleLicenses) {
                if(maxedLicense == null) {
                    maxedLicense = l;
                } else {
                    FeatureLevelled p = maxedLicense.edition;
                    FeatureLevelled l1 = l.edition;

                    // A strictly larger daysLeft wins, and the old leader is queued for the oldies
                    // folder. Otherwise a candidate with an edition replaces the leader when the
                    // leader has none or has a feature level no higher, even with fewer days: A
                    // (30 days, level 1) followed by B (10 days, level 2) leaves B chosen, with A
                    // not moved.
                    if(l.daysLeft > maxedLicense.daysLeft) {
                        expired.add(maxedLicense);
                        maxedLicense = l;
                    } else if(l1 != null){
                        if(p == null || l1.getFeatureLevel() >= p.getFeatureLevel()) {
                            maxedLicense = l;
                        }
                    }
                }
            }

            for(LicenseState oldies: expired) {
                File dir2 = new File(dirPath + File.separator + "oldies");
                // message holds the source file path set in readLicense, so this moves the
                // displaced leader's file.
                FileUtils2.moveFile(new File(oldies.message), dir2);
            }

            maxedLicense.isExpired();

            // When the chosen edition is null, setLicense leaves license null and turns no
            // features on.
            setLicense(maxedLicense.edition, maxedLicense);
            return null;
        } else {
            LicenseState license = possibleLicenses.get(0);

            license.isExpired();
            setLicense(license.edition, license);

            return null;
        }
    }

    /**
     * Builds a LicenseState for one file. A rejected load or a parse error returns a state with
     * only extendable set. A serial or CUI mismatch sets active, and any message, including
     * expiry, clears the edition.
     */
    public synchronized LicenseState readLicense(String filename, String dev, String cn) {
        Vector<String> errors = new Vector<String>();
        boolean isOk = true;
        Edition editionParsed = null;
        Date expiryDate = null;
        Integer daysLeft = 0;

        // Filled in as the checks run and returned at the end unless one of the early returns
        // fires.
        LicenseState lic = new LicenseState();
        try {
            Vector<String> messages = new Vector<String>();
            MessageLog messageLog = new MessageLog(messages, errors);

        LicenseLoader loader = new LicenseLoader(messageLog);

        File f = new File(filename);
        boolean exists = false;
        
        if(f.exists()) {
            
            if (f.isDirectory()) {
                  String message = "Am gasit un director in loc de fisier ( " + filename + " )";
                  messages.add(message);
                  errors.add(message);
             } else {
                 exists = true; 
                     isOk = loader.loadLicense(filename);
                     if (!isOk) {
                         lic.extendable = true;
                         return lic;
                     } else {
                         // With several client labels the last one decides; an unknown name makes
                         // valueOf throw into the catch below.
                         for(Label label : loader.clients) {
                             editionParsed = Edition.valueOf(label.text);
                         }
                     }

            }

        }

        String licenseHddId = loader.hddId;
        // Both identity checks run only when the path was a regular file; a directory leaves just
        // a message.
        if(exists)
        if(! dev.equals(licenseHddId)) {
            String message = "Indentificatorul sistemului (" + dev + ") difera de identificatorul din licenta (" + licenseHddId + ")";
            messages.add(message);
            errors.add(message);
            lic.active = true;
        }
        
        String fingerprint = loader.fingerprint;
        if(exists)
        if(! cn.equals(fingerprint)) {
            String message = "CUI-ul detectat (" + cn + ") difera de CUI-ul din licenta (" + fingerprint + ")";
            messages.add(message);
            errors.add(message);
            lic.active = true;
        }
        
        String sequenceNo = loader.sequence;
        // A non-numeric sequence throws NumberFormatException, a kind of IllegalArgumentException,
        // so it is treated as a bad file below.
        daysLeft = Integer.parseInt(sequenceNo);
        expiryDate = loader.expirationDate;

        // A past expiry adds a message, which drops the edition below.
        if(exists)
        if(expiryDate.before(new Date())) {
            String message = "Licenta expirata";
            errors.add(message);
            messages.add(message);
        }

        // Any message at all (directory, mismatch or expiry) nulls the edition, which setLicense
        // treats as no license.
        if(messages.size()>0) {
            for(String s:messages) {
                System.out.println("ERROR : " + s);
            }
            editionParsed = null;
        }

        lic.expiryDate = expiryDate;
        
        
        } catch(NullPointerException | IllegalArgumentException e) {
        	AppLogger.logError(this, e);
        	errors.add("Fisier JSON incorect sau incomplet");
        	LicenseState invalid = new LicenseState();
        	invalid.extendable = true;
        	return invalid;
        }

        lic.edition = editionParsed;

        lic.message = filename;
        lic.daysLeft = daysLeft;
        computeExpiry(lic, lic.expiryDate);


        // A daysLeft of zero marks a trial license; any other value marks a paid one.
        if(lic.daysLeft == 0) {
            lic.licenseKind = LicenseKind.trial;
        } else {
            lic.licenseKind = LicenseKind.paid;
        }

        // Checks for request files in the working directory, paid first, then trial.
        File paidFile = new File("licenserequest_fiscalwire_paid.txt");
        File trialFile = new File("licenserequest_fiscalwire_trial.txt");
        
        LicenseKind lt = null;
        if(paidFile.exists()) {
        	lt = LicenseKind.paid;
        } else if(trialFile.exists()) {
        	lt = LicenseKind.trial;
        } else {
        	lt = LicenseKind.none;
        }
        return lic;
    }
    
    /**
     * Sets expiryStatus relative to now. An expiry 5 days ahead passes the 10-day test and so must
     * notify. One 12 days ahead fails that test but passes the 14-day test and so must extend. One
     * 30 days ahead is not expiring soon, and a past date keeps expiredAlready.
     */
    public static void computeExpiry(LicenseState lic, Date expiryDate2) {
        lic.expiryStatus = ExpiryStatus.expiredAlready;
        if(expiryDate2.after(new Date())) {
        	if(Dialogs.addDays(expiryDate2, -10).before(new Date())) {
        		lic.expiryStatus = ExpiryStatus.expireSoonMustNotify;
        	} else if(Dialogs.addDays(expiryDate2, -14).before(new Date())) {
        		lic.expiryStatus = ExpiryStatus.expireSoonMustExtend;
        	} else {
        		lic.expiryStatus = ExpiryStatus.notExpiringSoon;
        	}
        }
    }

    /**
     * Callers must pass a non-null edition, since the switch would throw on null; setLicense
     * checks this first.
     */
    private synchronized void applyLicenseType(Edition levelledLicense) {
        licenseType = levelledLicense;
        // Cases have no break, so Ultimate adds its flags plus Pro's and Basic's, Pro adds its own
        // plus Basic's, and Basic adds only its own; any other edition adds none.
        switch(levelledLicense) {
        case fiscalWireUltimate:
            features.add(FeatureFlag.posIntegrationEnabled);
            features.add(FeatureFlag.verificareCuiEnabled);
            features.add(FeatureFlag.raport394Enabled);
            features.add(FeatureFlag.saleReportEnabled);
            features.add(FeatureFlag.enableWebServer);
            features.add(FeatureFlag.printCode);
            features.add(FeatureFlag.xmlReportsCloud);
            features.add(FeatureFlag.printLogoOrPicture);
            features.add(FeatureFlag.databaseEnabled);
        case fiscalWirePro:
            features.add(FeatureFlag.valoareZCurentEnabled);
            features.add(FeatureFlag.afisajClientEnabled);
            features.add(FeatureFlag.xmlReportsEnabled);
            features.add(FeatureFlag.periodicReportsEnabled);
            features.add(FeatureFlag.setareDataByUserEnabled);
            features.add(FeatureFlag.xmlReportsSambaFtp);
		case fiscalWireBasic:
            // Present with basic license
            features.add(FeatureFlag.cashbackEnabled);
            features.add(FeatureFlag.correctBonEnabled);
            features.add(FeatureFlag.comentariiFinalEnabled);
            features.add(FeatureFlag.incarcaCasaEnabled);
            features.add(FeatureFlag.printCodFiscalEnabled);
            features.add(FeatureFlag.xzReportsEnabled);
            features.add(FeatureFlag.raportareNrBonFiscalEnabled);
            features.add(FeatureFlag.bonLimit300Disabled);
            features.add(FeatureFlag.prevalidareBonEnabled);
            
            features.add(FeatureFlag.hideExpirationDate);
            features.add(FeatureFlag.printBonFiscal);
		default:
	        break;
        }
    }

    private synchronized void setLicense(Edition levelledLicense, LicenseState licState) {
        // Cleared first so flags from an earlier license never carry over.
        features.clear();
        if(levelledLicense != null) {
            license = licState;
            applyLicenseType(levelledLicense);
        } else {
            license = null;
        }
    }

    /**
     * Returns false for every flag until a license with an edition has been applied.
     */
    public synchronized boolean hasFeature(FeatureFlag currentFeature) {
        return features.contains(currentFeature);
    }

    /**
     * Digests the text with a fixed suffix appended, using the platform default charset. Each byte
     * is written as hex without zero padding, so 0x0a becomes a, and stored digests must be made
     * the same way. Returns null if digesting throws.
     */
    final public static String sha1(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update((str+ "SALT_PLACEHOLDER").getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer(messageDigest.length);
            for (int i = 0 ; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            String e = hexString.toString();
            return e;
        } catch (Throwable e) {
        	e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks a salted SHA-1 hex digest against a plain text
     * @param plainText
     * @param encryptedBytes
     */
    public static boolean checkSha1(String plainText, String encryptedBytes) {
        // A null from sha1 makes this comparison false.
        String hash = sha1(plainText);
        return encryptedBytes.equals(hash);
    }
}
