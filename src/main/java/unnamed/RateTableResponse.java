/*
 * Holds a rate table keyed by characters from getHexDigits, filled once by parseRates from the
 * reply lines during construction.
 */
package unnamed;

import java.util.HashMap;

/**
 * This class represents a FP rate table response
 */
public final class RateTableResponse extends Response2 {

    /**
     * Maps the digit at position i-1 of getHexDigits to the rate parsed from line i.
     */
    private HashMap<Character, Double> rates = new HashMap<Character, Double>();

    /**
     * Only reply lengths 1 and 10 are handled; other lengths leave the table empty.
     */
    private void parseRates(String[] linesAsStr) {
        if(linesAsStr.length == 1) {
            Double.parseDouble(linesAsStr[0]);
            char[] digits = FiscalUtils.getHexDigits();
            for(int i=1; i < linesAsStr.length; i++) {
                double rateAmt = Double.parseDouble(linesAsStr[i]);
                rates.put(digits[i-1], rateAmt);
            }
            return;
        }
        if(linesAsStr.length == 10) {
            linesAsStr[0].equals("0");
        }
        
    }
    
    public RateTableResponse(String[] linesAsStr) {
        super();

        parseRates(linesAsStr);
    }
}
