package unnamed;

/**
 * This class represents the response to closing a fiscal receipt
 *
 */
public final class ReceiptCloseResponse extends Response2 {

	public boolean success;

	public ReceiptCloseResponse(String[] linesAsStr) {
		super();
		try {
		if(linesAsStr.length <= 1) {
			// print error
			String errCode = linesAsStr[0];
			System.out.println("CLOSING FISCAL RECEIPT : ERR CODE : " + errCode + " Translation " + ReceiptErrorType.getByCode(errCode).getRoText());
		} else {
			if(linesAsStr[0].equalsIgnoreCase("0")) {
				// Error code OK
				System.out.println("Data[1]=" + linesAsStr[1]);
				success =  true;
			} else {
				Integer.parseInt(linesAsStr[0]);
				Integer.parseInt(linesAsStr[1]);	
			}
			
		}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
