/*
 * Holds the process-wide state of a fiscal printer driver in one instance, which createInstance
 * builds from the -ecrType argument: the device handler, its type, fiscal identifiers, remapping
 * tables and a daily receipt quota. processFile passes a receipt file's text to the handler's
 * printReceipt and then moves the file to an output directory or deletes it. syncClock compares
 * the device clock with the computer clock, may reset the device time, and sets or resets the
 * quota that canPrintReceipt decrements. getPortOptions builds a list of serial port names from
 * two serial libraries. Errors go to the listener when one is set and are shown in dialogs, and
 * some of them call CommonUtils.exit.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * singleton
 */
public class AppState {
    
    /**
     * Set only by createInstance, so getInstance returns null until that has run; a second
     * createInstance call replaces it.
     */
    private static AppState instance;
    /**
     * Created in the constructor by EcrFactory.createDevice and null when the factory returns
     * none; syncClock uses it to print a Z report and to set the device time.
     */
    public EcrHandler driver; 
    public String userFiscalCode;
    public String fiscalNumber;
    /**
     * Copied from driver.ecrType in the constructor and null without a driver; it is passed to
     * printReceipt and read by syncClock through getInstance.
     */
    public EcrType ecrType;
    public ReceiptPrinter2 fileConfig;
    /**
     * Receipts still allowed in the current calendar day; canPrintReceipt decrements it, and
     * syncClock sets it from the time left in the day on its first call and sets it to 300 when
     * the day changes.
     */
    private int remainingReceipts = 300;
    /**
     * Device date seen by syncClock; null means syncClock has not run yet, which selects its
     * first-call branch.
     */
    public Date lastDate = null;
    
    
    /**
     * Runs under the instance lock, so receipts from different callers are handed to the device
     * one at a time. The file is read and passed to printReceipt before it is moved or deleted. It
     * returns false only on an IOException. Every other path returns true, even when a move or
     * delete failed and only a warning was shown.
     */
    public final synchronized boolean processFile(EcrHandler handler, File file, String charset, File outputDir, boolean authorizedToDelete) {
         try {
            final String filePath = file.getAbsolutePath();
            final String fileName = file.getName();
            // A blank charset becomes null, so FileUtils2.readFile gets either a named charset or
            // null; if the read throws an IOException, nothing is printed, moved or deleted.
            final String fileContent = FileUtils2.readFile(filePath, StringUtils.isNotEmpty(charset) ? charset : null);
            handler.printReceipt(fileContent, fileName, ecrType, fiscalNumber,fileConfig, paymentRemapping, tvaRemapping, vatPositionEnabled);

            // With an output directory the file is moved there; without one, it is deleted only
            // when authorizedToDelete is set and the computed result path differs from the file
            // itself.
            if (outputDir != null) {
                if(!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                // Checked again after mkdirs because mkdirs can fail; if the directory still does
                // not exist, the else branch reports it and calls CommonUtils.exit.
                if(outputDir.exists()) {
                    final String newFilePath = outputDir.getAbsolutePath() + File.separator + fileName;
                    final File newFile = new File(newFilePath);
                    // A file of the same name in the output directory is deleted first, because
                    // renameTo onto an existing file can fail on some platforms; if that delete
                    // fails, a warning is shown and the rename is still attempted.
                    if(newFile.exists()) {
                        if(!newFile.delete()) {
                            final String message = "NU POT MUTA fisierul " + fileName + " in directorul " + outputDir.getAbsolutePath() + " !! Exista deja un fisier cu acelasi nume care nu poate fi sters !! Trebuie sters manual, APOI APASATI OK";
                            if(listener!= null) {
                                listener.error(message, MessageKind.ERROR);
                            }
                            Dialogs.showMessageOnFrame(AppWindow.window, message, MessageKind.WARNING);
                        }
                    }
                    // renameTo reports failure by returning false instead of throwing, so a failed
                    // move only produces a warning and the method still returns true.
                    if(!file.renameTo(new File(newFilePath))) { 
                        final String message = "NU POT MUTA fisierul " + filePath + " in directorul " + outputDir.getAbsolutePath() + " !! Inchideti alte programe care pot folosi fisierul, APOI APASATI OK";
                        if(listener!= null) {
                            listener.error(message, MessageKind.ERROR);
                        }
                        Dialogs.showMessageOnFrame(AppWindow.window, message, MessageKind.WARNING);
                    }
                } else {
                    final String message = "NU POT CREA DIRECTORUL " + outputDir.getAbsolutePath() + " !! Trebuie creat manual si cu drepturi de scriere . Programul se va inchide, trebuie repornit manual !! ";
                    if(listener!= null) {
                        listener.error(message, MessageKind.ERROR);
                    }
                    Dialogs.showMessageOnFrame(AppWindow.window, message, MessageKind.WARNING);
                    CommonUtils.exit();
                }
            } else {
                // The name is split into base name and extension so fileConfig can compute the
                // result path; when that path equals the input path, the delete branch is skipped.
                String[] fileNameAndExtension = FileUtils2.splitFileName(file.getName());
                String fileNameWithoutExtension = fileNameAndExtension[0];
                String fileExtension = fileNameAndExtension[1];
                String resultFilePath = fileConfig.getOutputFilePath(fileNameWithoutExtension, fileExtension);
                boolean copingToTheSameFile = filePath.equals(resultFilePath);

                // if we have the operator set to just delete , and the result file is not the same as the parameter
                if(authorizedToDelete && !copingToTheSameFile) {
                    boolean deleted = false;
                    int maxNumberOfRetries = 3;
                    // At most three delete attempts with a one-second pause after each failure,
                    // and a file that has disappeared counts as deleted; in the worst case this
                    // takes about three seconds while the instance lock is held.
                    while(maxNumberOfRetries > 0) {
                        if(!file.exists()) {
                            deleted = true;
                            break;
                        }
                        if(file.delete()) {
                            deleted = true;
                            break;
                        } else {
                            maxNumberOfRetries--;
                            // if we fail, sleep for 1 seconds and retry
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                // An interrupt only cuts the pause short, and the retry loop
                                // continues.
                                ;
                            }
                        }
                    }
                    // The warning appears only after all three attempts have failed.
                    if(!deleted) {
                        final String message = "NU POT STERGE FISIERUL " + file.getAbsolutePath() + " !! Trebuie sters manual altfel se pot dubla bonurile !! . APOI APASATI OK ";
                        if(listener!= null) {
                            listener.error(message, MessageKind.ERROR);
                        }
                        Dialogs.showMessageOnFrame(AppWindow.window, message, MessageKind.WARNING);
                    }
                    return true;
                }
            }
            return true;
        } catch (IOException ex) {
            AppLogger.error(this, ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Passed unchanged to printReceipt for every file; it starts empty.
     */
    public Map<Integer, Integer> paymentRemapping = new Hashtable<Integer, Integer>();
    
    public Map<String, String> tvaRemapping = new Hashtable<String, String>();
    public Map<Double, Integer> rateMap;
    public Map<Integer, Double> tvaMapping;
    /**
     * Not assigned in this class, so printReceipt receives whatever is set from outside, or null.
     */
    public Map<Integer, Boolean> vatPositionEnabled;
    
    /**
     * Private so instances come only from createInstance; a failure to load tva_mapping.bin is
     * printed and leaves tvaMapping null, and construction goes on to create the device.
     */
    private AppState(String modelCode) {
          //
            // load the tva mapping
            //
            try {
                tvaMapping = (Map<Integer, Double>) Dialogs.readObjectFromFile("tva_mapping.bin"); 
            } catch (Exception e) {
                e.printStackTrace();
            } 
       
            // Without a driver, ecrType stays null.
            driver = EcrFactory.createDevice(modelCode, null, false);
            if(driver != null) {
               ecrType = driver.ecrType;
            }
            
    }
    
 
    public boolean enabled = false;
    
    /**
     * Read by syncClock for the timeDiffAllowedDrift setting; when it is null the 5-minute default
     * applies.
     */
    public Properties properties;
    
    /**
     * Replaces any existing instance; the -ecrType command-line value becomes the model code for
     * EcrFactory.createDevice.
     */
    public static synchronized AppState createInstance(String[] argv) {
        final String ecrType = ArgsUtils.getValue("-ecrType", argv);
        instance = new  AppState(ecrType);
        return instance;
    }

    public static synchronized AppState getInstance() {
        return instance;
    }
    

    /**
     * Optional sink for status and error messages; each use is null-checked, except inside
     * syncClock's clock-adjust branch, which is entered only when it is set.
     */
    public EcrLogger listener;
    
    
    
    public   static int count = 0;

    /**
     * Both stay -1 until setLastReceipt is called.
     */
    int lastZNumber = -1;
    int lastReceiptInZ = -1;

    public final void setLastReceipt(int zNumber, int receiptInZ) {
        this.lastZNumber = zNumber;
        this.lastReceiptInZ = receiptInZ;
    }
    
     
    /**
     * Each successful call uses one receipt of the daily quota, while the bonLimit300Disabled
     * feature skips both the check and the decrement; for example, 1 remaining returns true and
     * leaves 0, and later calls return false until syncClock sees a new day.
     */
    public final boolean canPrintReceipt() {
         if(LicenseManager.getInstance().hasFeature(FeatureFlag.bonLimit300Disabled)) {
             return true;
         }
         if(this.remainingReceipts > 0) {
            this.remainingReceipts--;
            if(listener != null) listener.info("Mai puteti tipari " + remainingReceipts + " bonuri fiscale in ziua calendaristica curenta.");
            return true;
        } else {
            if(listener != null) listener.info("In ziua calendaristica curenta nu mai puteti tipari bonuri fiscale. Achizitionati cel putin fiscalWireBasic.");
            return false;    
        }
    }
    
    /**
     * Must get the device's current date; the absolute difference from the computer clock is used
     * for both the drift check and the 3-hour first-call check.
     */
    public final void syncClock(Date curDate) {
        Date computerClock = new Date();
        final long diff = Math.abs(computerClock.getTime() - curDate.getTime());
       
        if(listener != null) {
            listener.warning("Data si ora echipamentului fiscal : " + DateFormats.formatDate(curDate, DateFormats.dateTimeFormat));
        }
        // Adjustment is offered only when the device type allows setting the date from the PC and
        // a listener is set, because the password check goes through the listener.
        if(AppState.getInstance().ecrType.isCanSetDateFromPc() && listener != null) {
            // Default drift is 5 minutes in milliseconds (300,000); a timeDiffAllowedDrift
            // property replaces it and is compared with diff as milliseconds.
            long maxDiff =  5* 60 * 1000;
            String timeDiffAllowedDriftProp = properties != null ?  (String) properties.get(ConfigKey.timeDiffAllowedDrift.name()) : null;
            if(timeDiffAllowedDriftProp != null) {
                maxDiff = Long.parseLong(timeDiffAllowedDriftProp);
            }
            if (diff > maxDiff) {
                final String message = "Diferenta de ceas intre casa si computer mai mare de 5 minute !\n" 
                            + " Voi regla automat ora in casa de marcat la ora PC-ului\n"
                + "( acum ora PC-ului este " + DateFormats.formatDate(new Date(), DateFormats.dateTimeFormat) + ")\n APASA YES pt continuare !!";
                System.out.println(message);
                listener.warning(message); 
                AppLogger.warning(this, message);
                
                // show a popup window with yes/no buttons
                boolean status = Dialogs.askYesNoOnFrame(AppWindow.window, message, MessageKind.QUESTION);
                // Yes leads to a password check before anything is sent to the device; No shows an
                // error and calls CommonUtils.exit.
                if(status) {
                    String userPassword  = listener.settings.getProperty(ConfigKey.hashedPassword.toString());
                    if(listener.errorNotifier.checkPassword(userPassword)) {
                        // A Z report is printed before the time change only when the operator
                        // confirms there were receipts since the last one.
                        if(Dialogs.askYesNoOnFrame(AppWindow.window, "ATI AVUT BONURI FISCALE DUPA ULTIMUL RAPORT Z ( ESTE NECESAR Z ) ? ", MessageKind.QUESTION)) {
                            driver.printZReport(); // close report
                        }
   
                        driver.setDateTime(new Date());
                       
                    }
                } else {
                    Dialogs.showMessageOnFrame(AppWindow.window, "Eroarea de ceas este prea mare, programul se va inchide !", MessageKind.ERROR);
                    CommonUtils.exit();
                }
            }
        }
        // On the first call, unless the license disables the limit, a device whose fiscal number
        // is not 000000 and whose drift exceeds 3 hours (10,800,000 ms) makes the program exit.
        if(lastDate == null) {
            lastDate = curDate;
            if(!LicenseManager.getInstance().hasFeature(FeatureFlag.bonLimit300Disabled)) {
                if(fiscalNumber != null && !fiscalNumber.equals("000000")) {
                    if(diff > 3*60*60*1000) {
                        final String message = "diferenta intre casa si computer mai mare de 3 h, refuz sa pornesc driverul : " + DateUtils.formatDifference(curDate.getTime(), computerClock.getTime()) + ". VERIFICATI ORA SI DATA SISTEMULUI SI A CASEI !!";
                        System.out.println(message);
                        if(listener!= null) {
                            listener.error(message, MessageKind.ERROR);
                        }
                        AppLogger.warning(this,  message);
                        Dialogs.showMessageOnFrame(AppWindow.window, message, MessageKind.ERROR);
                        CommonUtils.exit();
                    }
                }
                // receipt limit proportional to the time left until midnight
                remainingReceipts = (int)(5.208333333333333e-06 * (DateUtils.startOfDay(Dialogs.addDays(curDate, 1)).getTime() - curDate.getTime()));
            }
            
        } else if(!DateUtils.isSameDay(curDate, lastDate)) {
            // new day, reset the number of available bons
            lastDate = curDate;
            // On a day change the quota returns to 300 even when the license disables the limit;
            // only the message depends on the license.
            remainingReceipts = 300;
            if(!LicenseManager.getInstance().hasFeature(FeatureFlag.bonLimit300Disabled)) {
                System.out.println("Schimbare de data: " + curDate + " available bons " + remainingReceipts );
                if(listener != null) listener.info("Noua zi calendaristica . Resetez numarul de bonuri la : " + remainingReceipts);
            }
            
        }
    }

 
    /**
     * CIF = Cod de Identificare Fiscala
     */
    public final void setCif(String message) {
        // The value is kept in the static FiscalUtils.lastMessage, so getCif can read it without
        // an instance.
        FiscalUtils.lastMessage = message;
        if(listener != null) listener.info("CIF: " + FiscalUtils.lastMessage);
    }

    public static String getCif() {
        return FiscalUtils.lastMessage;
    }
    
    /**
     * Adds two manual entries around the detected ports: on Windows the network entry goes first
     * and the manual-port entry last, while on Mac and Linux both go at the top with manual-port
     * first; other systems get only the detected ports.
     */
    public static Vector<String> getPortOptions() {
        Vector<String> portList = listSerialPorts();
        switch(CommonUtils.detectOperatingSystem()) {

            case WINDOWS   : {
                // LAN/retea - used for connecting to printers over network
                portList.add(0, "LAN / retea");
                portList.add("Alt port serial / manual");
                break;
            }
            case MAC:          
            case LINUX     : {
                portList.add(0, "Alt port serial / manual");
                portList.add(1, "LAN / retea");
                break;
            }
            default:
                break;
        }
        return portList;
    }

    public static Vector<String> listSerialPorts() {
        OperatingSystem system = CommonUtils.detectOperatingSystem();
        // Names are used as map keys, so a port reported by both libraries appears once, and the
        // list is sorted by name.
        Map<String, String> result = Collections.synchronizedMap(new LinkedHashMap<String, String>());
     
        // gnu.io is queried only outside Mac and Linux, while purejavacomm is queried on every
        // system.
        if(system != OperatingSystem.MAC && system != OperatingSystem.LINUX) {
            @SuppressWarnings("unchecked")
            Enumeration<gnu.io.CommPortIdentifier> portEnum = gnu.io.CommPortIdentifier.getPortIdentifiers();
            while (portEnum.hasMoreElements()) {
                gnu.io.CommPortIdentifier portIdentifier = portEnum.nextElement();
                if (portIdentifier.getPortType() == gnu.io.CommPortIdentifier.PORT_SERIAL) {
                    result.put(portIdentifier.getName(), portIdentifier.getName());
                }
            }
        }
        @SuppressWarnings("unchecked")
        Enumeration<purejavacomm.CommPortIdentifier> portEnum = purejavacomm.CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            purejavacomm.CommPortIdentifier portIdentifier = portEnum.nextElement();
            if (portIdentifier.getPortType() == purejavacomm.CommPortIdentifier.PORT_SERIAL) {
                String name = portIdentifier.getName();
                // On Linux and Mac, a name without a /dev prefix gets one, so ttyUSB0 becomes
                // /dev/ttyUSB0.
                if(!name.startsWith("/dev") && (system == OperatingSystem.LINUX || system == OperatingSystem.MAC)) {
                    name = "/dev/" + name;
                }   
                result.put(name, name);
            }
        }
        Vector<String> keys = new Vector<String>(result.values());
        Collections.sort(keys);
        return keys;
    }
 
     
}
