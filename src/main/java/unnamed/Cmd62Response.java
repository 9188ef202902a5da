/*
 * Turns the reply's data block into a Date holding the device clock.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reply to command 62 (read date and time): "DD-MM-YY HH:MM:SS".
 */
public final class Cmd62Response extends FiscalResponse {

    Cmd62Response(byte[] messageData) {
        super(CommandCode.READ_DATE_TIME, messageData);
    }

    public Date getDate() throws ParseException {
        // Trim drops the padding around the text. A block that does not fit the pattern throws
        // ParseException.
        return new SimpleDateFormat("dd-MM-yy HH:mm:ss").parse(new String(getDataBlock()).trim());
    }
}
