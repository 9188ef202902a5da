/*
 * Reads a total reply by line count: one line is just an error code, four lines are error, total,
 * sequence and number, and any other count is error then number.
 */
package unnamed;

/**
 * This class represents a total response
 *
 */
public final class TotalResponse2 extends Response2 {

    public int sequence;
	public int total;
	public int number;
	public String errorCode; // error code

    /**
     * Integer.parseInt throws on non-numeric fields and nothing here catches it; an empty reply
     * leaves every field at its default.
     */
    public TotalResponse2(String[] linesAsStr) {
        super();

        if(linesAsStr.length <= 0) return;
        if(linesAsStr.length==1) {
        	errorCode = linesAsStr[0];
        	System.out.println("TOTAL RESPONSE : ERR CODE : " + errorCode + " Translation " + ReceiptErrorType.getByCode(errorCode).getRoText());
        } else if(linesAsStr.length == 4) {
        	// Error, Total, Sequence, Number
        	errorCode = linesAsStr[0];
        	total = Integer.parseInt(linesAsStr[1]);
        	sequence = Integer.parseInt(linesAsStr[2]);
        	number = Integer.parseInt(linesAsStr[3]);
        } else {
        	// error, number
        	errorCode = linesAsStr[0];
        	number = Integer.parseInt(linesAsStr[1]);
        }     
    }
}
