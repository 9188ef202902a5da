/*
 * Parses the TAB-split reply to command 50 into a code character plus data that depends on the
 * field count. One field gives only the code. Ten fields give seven VAT rates and a date. Any
 * other count above one gives an operator number, five byte values and a trailing date.
 */
package unnamed;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents a FP VAT rates response
 *
 */
public final class VatRatesResponse extends Response2 {
    /**
     * Rate table index
     * Rate value is the key
     * Index is the value
     */
    public Map<Double, Integer> rateToIndex;
    /**
     * Filled together with rateToIndex; equal rates keep both indices here but only the later one
     * there.
     */
    public Map<Integer, Double> indexToRate;

    public char code;
    private HashMap<Character, Byte> charBytes = new HashMap<Character, Byte>();
    private Date dateTime;

    public VatRatesResponse(String[] linesAsStr) {
        super();
        this.rateToIndex = Collections.synchronizedMap(new LinkedHashMap<Double, Integer>());
        this.indexToRate = Collections.synchronizedMap(new LinkedHashMap<Integer, Double>());

        parse(linesAsStr);
    }

    private void parse(String[] linesAsStr) {
        if(linesAsStr.length == 1) {
            // The first field must be non-empty; its first character becomes code.
            code = linesAsStr[0].charAt(0);
            return;
        }
        if(linesAsStr.length == 10) {
            code = linesAsStr[0].charAt(0);
            Integer.parseInt(linesAsStr[1]);
            for(int i=1; i<=7; i++) {
                // Fields 2 to 8 hold rates 1 to 7, rounded to 2 decimals, so "19.004" in field 2
                // stores 19.0 under index 1.
                Double rate = MathUtils.round(Double.parseDouble(linesAsStr[i+1]), 2);
                rateToIndex.put(rate, i);
                indexToRate.put(i, rate);
            }

            linesAsStr[9].contains("DST");
            try {
                // A parse failure is only logged and leaves dateTime null.
                String dateStr = linesAsStr[9].replace(" DST", "");
                dateTime = DateFormats.dateTimeFormat.parse(dateStr);
                Dialogs.isInDaylightTime(dateTime);
            } catch (ParseException ex) {
                AppLogger.logError(this, ex);
            }
            return;
        }
        if(linesAsStr.length > 0) {
            code = linesAsStr[0].charAt(0);
            if(linesAsStr.length > 1) {
                // copy the characters in a map to be retrieved
                char digits[] = FiscalUtils.getHexDigits();
                // Needs at least six fields; the operator number and fields 1 to 5 must fit a
                // byte, and "DT" stores 0.
                Byte operatorNo = Byte.valueOf(linesAsStr[0].substring(1));
                charBytes.put(digits[0], operatorNo);

                for(int i=1; i < 6; i++) {
                    if(linesAsStr[i].equalsIgnoreCase("DT")) {
                        charBytes.put(digits[i], (byte)0); // 0 for no value
                    } else {
                        Byte val = Byte.valueOf(linesAsStr[i]);
                        charBytes.put(digits[i], val);
                    }
                }
                // the last one is the date/time
                String dateTimeStr = linesAsStr[linesAsStr.length-1];
                dateTime = FiscalUtils.parseDate(dateTimeStr);
            }
        }

    }
}
