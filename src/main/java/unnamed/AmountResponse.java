/*
 * Parses a fiscal printer reply into an amount and an error type. A single line is decoded as an
 * error code; three lines are error code, status and amount, and the amount is kept only when the
 * status is D. Any exception while parsing sets error to EROARE_CASA.
 */
package unnamed;

/**
 * This class represents an amount response
 * For those returning a character type followed by an amount
 *
 */
public final class AmountResponse extends Response2 {
    /**
     * Stays 0 unless a three-line reply reports no error and status D.
     */
    public double amount;
    /**
     * Null when the reply's first field is 0; otherwise whatever getByCode returns for that field.
     */
    public ReceiptErrorType error;

    public AmountResponse(String[] linesAsStr) {
        super();
        try {
	        if(linesAsStr.length <= 0) return;
	        if(linesAsStr.length == 1) {
	        	String errCode = linesAsStr[0];
	        	error = ReceiptErrorType.getByCode(errCode); 
	        	System.out.println("TOTAL RESPONSE : ERR CODE : " + errCode + " Translation " + error.getRoText());
	        	return;
	        } else if(linesAsStr.length == 3) {
	        	
	        	// A first field of 0 means no error; any other value is decoded as an error code
	        	// below.
	        	if(linesAsStr[0].equalsIgnoreCase("0")) {
					// Error code OK
					
	        		error = null;
					String status = linesAsStr[1];
					Double amt = MathUtils.round(Double.parseDouble(linesAsStr[2]), 2);
					System.out.println("TotalResponse : status = " + status + " amount = " + amt);
					if(status.equalsIgnoreCase("D")) {
						amount = amt;
					}
					return;
				}
	        	
	        	
	        	// Error (0 means no error occured)
	        	String errorCode = linesAsStr[0];
	        	ReceiptErrorType decodedError = ReceiptErrorType.getByCode(errorCode);
	        	System.out.println("TOTAL RESPONSE : ERR CODE : " + decodedError.name() + " Translation " + decodedError.getRoText());
	        	error = decodedError; 
	        	return;
	        }
            linesAsStr[0].charAt(0);

            byte bytes[] = new byte[linesAsStr.length-1];
            System.arraycopy(linesAsStr, 1, bytes, 0, linesAsStr.length-1);
            String amountParsed = FiscalUtils.toAsciiString(bytes);

            if(!amountParsed.isEmpty()) {
                amount = Double.parseDouble(amountParsed);
            }
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	// a reply that cannot be read is not taken as paid
	        	error = ReceiptErrorType.EROARE_CASA;
	        }
    }
}
