/*
 * Drives a Datecs fiscal register. It turns a text receipt, one command per line, into register
 * commands and standalone jobs. loadProperties reads the port, speed, register id, licence codes,
 * digit settings and correction limit, and it builds the callback. createDriver then builds a TCP
 * or serial driver around that callback. It must run before any method that uses ecrConnection,
 * because those methods do not check it for null. printReceipt first validates the receipt through
 * FiscalReceiptParser and hands the results to the listener. It then lets parseBonItems split the
 * lines into one print batch of commands and a list of jobs such as reports and cash moves, which
 * are sent after the batch.
 */
package ro.ixsanix.ecr.datecsgen3;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import unnamed.AppLogger;
import unnamed.ConfigKey;
import unnamed.CommonUtils;
import unnamed.DoubleHolder;
import unnamed.EcrCallback;
import unnamed.EcrDriver;
import unnamed.EcrHandler;
import unnamed.EcrType;
import unnamed.FeatureFlag;
import unnamed.FileUtils2;
import unnamed.FiscalCommand2;
import unnamed.AppState;
import unnamed.FiscalReceiptParser;
import unnamed.GenericCallback;
import unnamed.LicenseManager;
import unnamed.MathUtils;
import unnamed.MessageCallback;
import unnamed.MessageLevel;
import unnamed.PaymentCommand;
import unnamed.PrintOptionsCommand;
import unnamed.ReceiptJob;
import unnamed.ReceiptPrinter2;
import unnamed.ReceiptWriter;
import unnamed.SaleItemCommand;
import unnamed.TcpEcrDriver;
import unnamed.TextCommand;
import unnamed.StringUtils;

public class Generic extends EcrHandler {

    /**
     * Filled by loadProperties from every datecs.ecr.code.* property and from ecrLicenceCode;
     * entries are only appended, so loading properties twice adds them again.
     */
    private Vector<String> licenceCodes = new Vector<String>();
    private int ecrId = 0;
    /**
     * Port name patterns with the "/dev/" prefix already removed; the shown code only prints them.
     */
    private Vector<String> portFilters = new Vector<String>();
    private String ecrPort = "";
    /**
     * Serial speed, used only when ecrPort does not start with "tcp".
     */
    private int ecrSpeed = 38400;
    /**
     * Current driver, replaced on each createDriver call; the report, cash, copy, start, stop and
     * abort methods call it directly.
     */
    private EcrDriver ecrConnection;
    private EcrCallback ecrCallback;
    public boolean errorNotifications;
    public Vector<ReceiptWriter> listeners = new Vector<ReceiptWriter>();
    /**
     * Largest correction allowed, rounded to two decimals and passed to
     * FiscalReceiptParser.processReceipt.
     */
    private double correctionMaxValue;


    @Override
    public final void loadProperties(Properties properties) {
        super.loadProperties(properties);
        // ecrPort must be configured, because createDriver calls startsWith on it.
        ecrPort = properties.getProperty("ecrPort");
        // Scans every property name, so any number of datecs.ecr.code.* entries can be given, in
        // no defined order.
        Enumeration e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String propName = (String) e.nextElement();
            if (propName.startsWith("datecs.ecr.code.")) {
                String code = properties.getProperty(propName);
                licenceCodes.add(code);
            }
        }
        String liccode = properties.getProperty("ecrLicenceCode");
        if (StringUtils.isNotEmpty(liccode))
            licenceCodes.add(liccode);

        licenceCodes.add("YOUR_ECR_LICENCE_CODE");
        Boolean.parseBoolean(properties.getProperty("discountGlobal", "false"));
        Boolean.parseBoolean(properties.getProperty("discountLaProdus", "false"));
        errorNotifications = Boolean.parseBoolean(properties.getProperty("errorNotifications", "true"));
        // ecrId and ecrSpeed are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException and stops the load at that point.
        ecrId = Integer.parseInt(properties.getProperty("ecrId", "0"));
        ecrSpeed = Integer.parseInt(properties.getProperty("ecrSpeed", "38400"));
        // Example: the default "/dev/ttyS.,/dev/ttyUSB.,COM." becomes "ttyS.,ttyUSB.,COM." and is
        // split on commas into three filters.
        portFilters = CommonUtils.split(properties.getProperty("ecrPortFilters", "/dev/ttyS.,/dev/ttyUSB.,COM.").replace("/dev/", ""), ',');
        // A comma decimal separator is accepted: " 0,1" is trimmed to "0,1", becomes "0.1" and
        // gives 0.1; the default is 0.05.
        correctionMaxValue = MathUtils.round(Double.parseDouble(properties.getProperty(ConfigKey.correctionMaxValue.toString(), "0.05").trim().replace(",", ".")), 2);
        System.out.println("Filters: " + portFilters + " ecrId : " + ecrId);
        // The register type is set to DP25 whatever the properties say.
        ecrType = EcrType.Datecs_DP25;
        // Each load builds a new callback; if a driver already exists, it is rebound to that
        // callback so its events reach this handler's current state.
        ecrCallback = new GenericCallback(this);
        if (ecrConnection != null)
            ecrConnection.setCallback(ecrCallback);
    }

    @Override
    public final void setDetectionListener(MessageCallback messageCallback) {
        // Only logs; the listener is stored on the driver, where createDriver can carry it over to
        // a replacement.
        AppLogger.d(this, "Set EcrSerialNumberReadInterface to " + messageCallback);
        // Requires createDriver to have created the connection first.
        ecrConnection.serialNumberReadInterface = messageCallback;
    }

    @Override
    public final synchronized void stopDriver() {
        // Synchronized together with createDriver, so a stop cannot run while a driver is being
        // replaced.
        AppLogger.d(this, "STOPING ECR DRIVER");
        ecrConnection.stopDriver();
    }

    @Override
    public final synchronized void createDriver(boolean startNow) {
        AppLogger.d(this, "STARTING ECR DRIVER");
        // The old driver is stopped before it is replaced, so only one driver uses the port.
        // The detection listener set on it goes to the new one.
        MessageCallback detection = ecrConnection != null ? ecrConnection.serialNumberReadInterface : null;
        if (ecrConnection != null)
            ecrConnection.stopDriver();
        // A port value beginning with "tcp" selects the network driver, which takes no speed; any
        // other value is treated as a serial port used at ecrSpeed.
        if (ecrPort.startsWith("tcp")) {
            ecrConnection = new TcpEcrDriver(ecrPort, ecrCallback, ecrId);
        } else {
            ecrConnection = new EcrDriver(ecrPort, ecrSpeed, ecrCallback, ecrId);
        }
        ecrConnection.serialNumberReadInterface = detection;
        // Starts the driver immediately only when startNow is true; otherwise startPrinting starts
        // it.
        if (startNow)
            ecrConnection.start();
    }

    @Override
    public final void printXReport() {
        // Sent as a standalone job through send, not as part of a receipt print batch; the Z
        // report, cash move and copy methods work the same way.
        ecrConnection.send(EcrDriver.xReport());
    }

    @Override
    public final void printZReport() {
        ecrConnection.send(EcrDriver.zReport());
    }

    @Override
    public final void moveCash(double amount) {
        ecrConnection.send(EcrDriver.amountCommand(amount));
    }

    @Override
    public final void initDriver(boolean startNow) {
        // The base class initializes first, then the driver is built, so createDriver sees the
        // settings the base class prepared.
        super.initDriver(startNow);
        createDriver(startNow);
    }

    // parse raw bon and fill jobs and commands
    private void parseBonItems(String bon, Vector<FiscalCommand2> commands, Vector<ReceiptJob> jobs, Map<Integer, Integer> paymentMap, Map<String, String> tvaMap) {
        // Running receipt total, rounded to two decimals after each step; S rows add to it, C rows
        // adjust it, and T rows compare payments against it.
        double totalBon = 0;
        // Total of the most recent sale line only; it is the base for a C row that applies to a
        // single item.
        double totalB4Discount = 0;
        // All three line-ending styles are first turned into one marker and then into "\n", so
        // CRLF, CR and LF split the same way.
        bon = bon.replaceAll("\\r\\n|\\r|\\n", "&&&");
        bon = bon.replaceAll("&&&", "\n");
        Vector rowset = CommonUtils.split(bon, '\n');
        SaleItemCommand latestProduct = null;
        // Becomes true when a payment row maps to number 4; after that, C rows apply to the whole
        // subtotal instead of the last item.
        boolean cDiscount = false;
        boolean paymentInProgress = false;
        double amountPaid = 0;
        // True only right after an S row, so the next P or K row can act as that product's
        // description.
        boolean desc = false;
        for (String rawRow : (Vector<String>) rowset) {
            String rowSplitted = FiscalReceiptParser.normalizeReceiptLine(rawRow);
            // Position just after the first ';'; a row with none gives 0, so the substring is the
            // whole row.
            int firstIndexOfSemicolon = rowSplitted.indexOf(";") + 1;
            if (rowSplitted.startsWith("P") || rowSplitted.startsWith("K")) {
                Vector<String> properties = CommonUtils.split(rowSplitted.substring(firstIndexOfSemicolon), ';');
                for (String descr : properties) {
                    if (descr != null && descr.length() > 0) {
                        boolean print = false;
                        // Text lines print when printCodFiscalEnabled is licensed; without it only a
                        // description right after a sale prints, unless it holds a number of more
                        // than 5 digits. K rows get a "CUI: " prefix.
                        if (LicenseManager.getInstance().hasFeature(FeatureFlag.printCodFiscalEnabled)) {
                            print = true;
                        } else if (desc) {
                            print = true;
                            Vector<String> rowDesc = CommonUtils.split(descr, ' ');
                            for (String chunk : rowDesc) {
                                // Only digits and dots remain: "RO123456" becomes "123456", six
                                // characters, so that description is suppressed; "2.5kg" becomes
                                // "2.5" and still prints.
                                chunk = chunk.replaceAll("[^\\d.]", "");
                                if (chunk.length() > 5) {
                                    print = false;
                                    break;
                                }
                            }
                        }
                        if (print) {
                            String base = "";
                            if (rowSplitted.startsWith("K"))
                                base = "CUI: ";
                            commands.add(new TextCommand(base + descr));
                        }
                    }
                }
                // Cleared after the P or K row, so only the first text row after a sale is treated
                // as its description.
                desc = false;
            } else if (rowSplitted.startsWith("S")) {
                desc = true;
                // S fields after the letter: 0 is name|code, 1 is price, 2 is quantity and 5 is
                // the VAT code; fewer than six fields make the get calls throw.
                Vector<String> sData = CommonUtils.split(rowSplitted.substring(firstIndexOfSemicolon), ';');
                String x = sData.get(1);
                // When priceDigits is positive, the raw price goes through insertDecimalPoint with
                // that count before it is parsed.
                if (priceDigits > 0)
                    x = CommonUtils.insertDecimalPoint(x, priceDigits);
                Double price = CommonUtils.parseDouble(x);
                price = MathUtils.round(price, 2);
                Double quantity = CommonUtils.parseDouble(sData.get(2));
                quantity = MathUtils.round(quantity, 3);
                String tva = sData.get(5);
                // A tvaMap entry maps the receipt's VAT code to the register's group number; codes
                // with no entry are used as they are.
                String replacement = tvaMap.get(tva);
                if (StringUtils.isNotEmpty(replacement))
                    tva = replacement;     // replace with the ecr vat number from the map
                Integer tvaIndex = Integer.parseInt(tva);    // get the tva index
                String prodName = sData.get(0);
                Vector<String> names = CommonUtils.split(prodName, '|');
                String name = null;
                String code = null;
                if (names.size() > 0) {
                    name = names.get(0);
                    if (names.size() > 1)
                        code = names.get(1);
                }
                // The group number becomes a letter counted from 'A': 1 gives 'A', 2 gives 'B', 3
                // gives 'C'.
                latestProduct = new SaleItemCommand(name, code, (char) ('A' + tvaIndex - 1), price, quantity, null, null);
                commands.add(latestProduct);
                // Example: price 2.50 and quantity 3 give 7.50, which becomes the base for the
                // item's C rows and is added to totalBon.
                double totalForProduct = MathUtils.round(price * quantity, 2);
                totalB4Discount = totalForProduct;
                totalBon = MathUtils.round(totalBon + totalForProduct, 2);
            } else if (rowSplitted.startsWith("C")) {
                desc = false;
                Vector<String> pdata = CommonUtils.split(rowSplitted.substring(firstIndexOfSemicolon), ';');
                Double value = MathUtils.round(CommonUtils.parseDouble(pdata.get(1)), 2);
                String type = pdata.get(0);
                // Types 1 (percent) and 3 (value) are discounts and negate the value; 0 (percent)
                // and 2 (value) are markups. 10 percent off a base of 50.00 gives 45.00.
                if (type.equals("1") || type.equals("3"))
                    value = -value; //discount;
                // Before a type-4 payment row, the value is attached to the last sale item, as a
                // percent for types 0 and 1 and as an amount for types 2 and 3; with no sale yet,
                // only the total changes. Afterwards it is sent as a subtotal command, with mode 0
                // for percent and 1 for value.
                if (!cDiscount) {
                    if (latestProduct != null)
                        if (type.compareTo("2") < 0) latestProduct.setReducerePercent(value); else latestProduct.setReducereAbs(value);
                } else {
                    commands.add(new PrintOptionsCommand(true, true, value, type.compareTo("2") < 0 ? 0 : 1));
                }

                double baseValue = cDiscount ? totalBon : totalB4Discount;
                double fvt = baseValue;
                // A type-2 markup of 3.00 on a base of 50.00 gives fvt 53.00 and raises totalBon
                // by 3.00. Any other numeric type leaves fvt equal to the base and the total
                // unchanged; a non-numeric type throws NumberFormatException.
                switch (Integer.parseInt(type)) {
                    case 0: case 1: {
                        fvt = MathUtils.round(value * baseValue / 100, 2);
                        fvt = MathUtils.round(fvt + baseValue, 2);

                    }
                    break;
                    case 2: case 3: {
                        fvt = MathUtils.round(baseValue + value, 2);
                    }

                }
                // Both branches add fvt minus baseValue to the total; they differ only in the sign
                // of the difference.
                if (fvt > baseValue) {
                    totalBon = MathUtils.round(totalBon + (fvt - baseValue), 2);
                } else {
                    totalBon = MathUtils.round(totalBon - (baseValue - fvt), 2);
                }


            }
            // payment
            else if (rowSplitted.startsWith("T")) {
                desc = false;
                if (!paymentInProgress) {
                    // The user's fiscal code text prints once before the first payment. It is then
                    // cleared, so later receipts do not print it.
                    String userFiscalCode = AppState.getInstance().userFiscalCode;
                    if (StringUtils.isNotEmpty(userFiscalCode)) {
                        commands.add(new TextCommand(userFiscalCode));
                        AppState.getInstance().userFiscalCode = null;    // do not print twice
                    }

                }

                // add payment to ecr queue
                Vector<String> payment = CommonUtils.splitWithReplacement(rowSplitted.substring(firstIndexOfSemicolon), ';', '_');
                Integer nrPlata = 0;
                if (payment.size() > 0) {
                    try {
                        // An unreadable payment number prints a stack trace and leaves nrPlata at
                        // 0, which selects 'P' unless paymentMap remaps 0.
                        nrPlata = Integer.parseInt(payment.get(0));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The receipt's payment numbers are translated through paymentMap before the
                    // switch, so the switch sees the register's numbering.
                    if (paymentMap != null) {
                        if (paymentMap.get(nrPlata) != null)
                            nrPlata = paymentMap.get(nrPlata);
                    }

                    boolean exit = false;
                    char c = 'P';
                    switch (nrPlata) {
                        case 1:
                            c = 'N';
                            break;
                        case 2:
                            c = 'C';
                            break;
                        case 3:
                            c = 'D';
                            break;
                        case 4:
                            exit = true;
                            cDiscount = true;
                            break;
                        case 5:
                            c = 'I';
                            break;
                        case 6:
                            c = 'J';
                            break;
                        case 8:
                        {
                            ReceiptJob j = EcrDriver.dReport();
                            jobs.add(j);
                            // Returning here drops every later row, but the commands and jobs
                            // gathered so far are still sent by printReceipt.
                            return;
                        }

                    }

                    if (!exit) {
                        Double dAmount = null;
                        if (payment.size() > 1) {
                            String parsedAmount = payment.get(1);
                            // An amount containing '_' is treated as missing and falls through to
                            // paying the rest.
                            if (parsedAmount.contains("_")) {

                            } else {
                                boolean ok = StringUtils.isNumeric(parsedAmount);
                                if (ok) {
                                    if (paymentDigits > 0)
                                        parsedAmount = CommonUtils.insertDecimalPoint(parsedAmount, paymentDigits);
                                    dAmount = CommonUtils.parseDouble(parsedAmount);
                                    dAmount = MathUtils.round(dAmount, 2);
                                }
                            }
                        }
                        // With no usable amount, the payment covers what is left: total 20.00 with
                        // 5.00 already paid gives 15.00.
                        if (dAmount == null)
                            dAmount = (totalBon - amountPaid);
                        commands.add(new PaymentCommand(null, null, c, dAmount));

                        if (dAmount != null)
                            amountPaid += dAmount;
                    }

                } else {
                    // if no amount exists, use P type
                    if (totalBon > amountPaid || !paymentInProgress) {
                        // A T row with no fields sends a 'P' payment without an amount. That
                        // happens only for the first payment or when something is still unpaid,
                        // and amountPaid is set to the total, so a second empty T row adds
                        // nothing.
                        commands.add(new PaymentCommand(null, null, 'P', null));
                        amountPaid = totalBon;
                    }
                }
                // Set after the first T row, so the user's fiscal code text comes only before the
                // first payment.
                paymentInProgress = true;
            } else if (rowSplitted.startsWith("I")) {
                desc = false;
                Vector<String> item = CommonUtils.splitWithReplacement(rowSplitted.substring(firstIndexOfSemicolon), ';', '_');
                if (item.size() >= 2) {
                    String type = item.get(0);
                    String value = item.get(1);
                    boolean isGood = StringUtils.isInteger(type) && StringUtils.isNumeric(value);
                    if (isGood) {
                        if (loadDigits > 0) {
                            value = CommonUtils.insertDecimalPoint(value, loadDigits);
                        }
                        Double loadSum = CommonUtils.parseDouble(value);
                        // Type 1 negates the amount; every other integer type uses it as it is.
                        if (Integer.valueOf(Integer.parseInt(type)) == 1)
                            loadSum = -loadSum;
                        // Cash moves go to the jobs list, so they are sent after the receipt's
                        // print batch, not inside it.
                        jobs.add(EcrDriver.amountCommand(loadSum));
                    }
                }
            } else if (rowSplitted.startsWith("X")) {
                desc = false;
                jobs.add(EcrDriver.xReport());
            } else if (rowSplitted.startsWith("Z")) {
                desc = false;
                // The check covers the whole row, so any '0' anywhere, such as in "Z;0", gives an
                // X report instead of a Z report.
                if (rowSplitted.contains("0"))
                    jobs.add(EcrDriver.xReport());
                else jobs.add(EcrDriver.zReport());
            } else if (rowSplitted.startsWith("A")) {
                desc = false;
                // When a row contains both letters, Z wins; an A row with neither adds nothing.
                if (rowSplitted.contains("Z"))
                    jobs.add(EcrDriver.zReport());
                else if (rowSplitted.contains("X")) {
                    jobs.add(EcrDriver.xReport());
                }
            } else if (rowSplitted.startsWith("D")) {
                desc = false;
                ReceiptJob j = EcrDriver.dReport();
                jobs.add(j);
            }

        }
    }

    /**
     * Validates the receipt, then sends its commands and jobs to the fiscal printer.
     */
    @Override
    public final void printReceipt(String bon, String bonId, EcrType ecrType, String fiscalSerialNumber, ReceiptPrinter2 listener, Map<Integer, Integer> paymentMap, Map<String, String> tvaMap, Map<Integer, Boolean> enabledTaxGroups) {
        // Returns without any callback when AppState does not allow printing.
        boolean fiscal = AppState.getInstance().canPrintReceipt();
        if (!fiscal)
            return;

        // Part 0 of the split name is used as the receipt id and part 1 as the extension passed to
        // the listener.
        String[] bonIdData = FileUtils2.splitFileName(bonId);
        String receiptId = bonIdData[0];
        String extension = bonIdData[1];


        boolean correctBon = LicenseManager.getInstance().hasFeature(FeatureFlag.correctBonEnabled);
        DoubleHolder holder1 = new DoubleHolder();
        DoubleHolder holder2 = new DoubleHolder();
        boolean removeReceipt = false, validationError = false;
        // Validation runs only when the type, serial number and listener are all given; otherwise
        // both flags stay false and the receipt goes straight to parsing.
        if (ecrType != null && fiscalSerialNumber != null && listener != null) {
            FiscalReceiptParser parser = new FiscalReceiptParser();
            Vector receiptMessages = new Vector<>();
            // Whole-receipt messages are added to receiptMessages, and the returned map holds
            // message lists keyed by Integer line; the two scans below read both.
            Map messagesByLine = FiscalReceiptParser.processReceipt(bon, ecrType, correctBon, receiptMessages, priceDigits, paymentDigits, nrLogicMode, paymentMap, ecrType.getDiscountAlgorithm(), AppState.getInstance().rateMap, tvaMap, oldSyntax, enabledTaxGroups, holder1, holder2, correctionMaxValue);
            System.out.println(messagesByLine);
            // check if must skip receipt
            for (Integer integer : (Set<Integer>) messagesByLine.keySet()) {
                if (removeReceipt)
                    break;
                Vector<Map<MessageLevel, String>> messagesForLine = (Vector<Map<MessageLevel, String>>) messagesByLine.get(integer);
                for (Map<MessageLevel, String> data : messagesForLine) {
                    for (MessageLevel level : data.keySet()) {
                        switch (level) {
                            case IGNORE_FILE:
                                removeReceipt = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            for (Map<MessageLevel, String> data : (Vector<Map<MessageLevel, String>>) receiptMessages) {
                for (MessageLevel level : data.keySet()) {
                    switch (level) {
                        case IGNORE_FILE:
                            removeReceipt = true;
                            break;
                        default:
                            break;
                    }
                }
            }


            // The listener gets the validation results even when they contain errors, but not for
            // a dropped receipt.
            if (!removeReceipt)
                listener.printReceipt(messagesByLine, bon, fiscalSerialNumber, receiptId, receiptMessages, extension);

            // check for validation errors
            for (Integer integer : (Set<Integer>) messagesByLine.keySet()) {
                if (validationError)
                    break;
                Vector<Map<MessageLevel, String>> messagesForLine = (Vector<Map<MessageLevel, String>>) messagesByLine.get(integer);
                for (Map<MessageLevel, String> data : messagesForLine) {
                    for (MessageLevel level : data.keySet()) {
                        switch (level) {
                            case ERROR:
                                validationError = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            for (Map<MessageLevel, String> data : (Vector<Map<MessageLevel, String>>) receiptMessages) {
                for (MessageLevel level : data.keySet()) {
                    switch (level) {
                        case ERROR:
                            validationError = true;
                            break;
                        default:
                            break;
                    }
                }
            }


        }
        // A dropped receipt sends nothing to the register and makes no callback.
        if (removeReceipt) {
            return;
        }

        //check if validation failed. Then do not send this command to fiscal printer; single mode ends.
        if (validationError && isPrevalidareEnabled()) {
            // Reports the bonId through the callback as a "bon" job with flag true, without
            // sending anything to the register.
            ecrCallback.onPrinted(new ReceiptJob(bonId, "bon"), true);
            return;
        }

        System.out.println("Received bonId \"" + receiptId + "\" items \"" + bon + "\" ecrType : " + ecrType + " serieFiscala : " + fiscalSerialNumber);

        // With no driver yet, nothing is parsed or sent.
        if (ecrConnection != null) {
            Vector<FiscalCommand2> commands = new Vector<FiscalCommand2>();
            Vector<ReceiptJob> jobs = new Vector<ReceiptJob>();


            parseBonItems(bon, commands, jobs, paymentMap, tvaMap);


            // All receipt commands go as one batch tagged with bonId, and only when there is at
            // least one; the jobs are then handed over in row order.
            if (commands.size() > 0)
                ecrConnection.print(commands, bonId);
            for (ReceiptJob job : jobs)
                ecrConnection.send(job);

        }


    }

    @Override
    public final void addReceiptWriter(ReceiptWriter writer) {
        // Writers are only collected here; the shown code does not call them.
        listeners.add(writer);

    }

    @Override
    public final boolean startPrinting() {
        // Requires createDriver to have created the connection.
        ecrConnection.start();
        return true;
    }

    @Override
    public final void printReceiptCopy(Map posRates) {
        // posRates is not read; this sends the same dReport job that D rows and payment number 8
        // queue.
        ecrConnection.send(EcrDriver.dReport());
    }

    @Override
    public final void abort() {
        // Only sets the flag on the current driver and does not call stopDriver; the driver
        // decides when to act on it.
        ecrConnection.stopRequested = true;
    }


}
