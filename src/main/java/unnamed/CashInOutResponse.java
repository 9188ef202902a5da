package unnamed;

/**
 * This class represents a cash in/out response.
 * A type character followed by three numeric values.
 *
 */
public final class CashInOutResponse extends Response2 {

    public CashInOutResponse(String[] linesAsStr) {
        super();

        if(linesAsStr.length <= 0) return;
        linesAsStr[0].charAt(0);
        if(linesAsStr.length > 1) {
            Double.parseDouble(linesAsStr[1]);
            Double.parseDouble(linesAsStr[2]);
            Double.parseDouble(linesAsStr[3]);
        }
    }
}
