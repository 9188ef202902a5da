package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static class for fiscal printer utilities<br/>
 * used for dealing with bytes
 */
public final class FiscalUtils {

    // IMPORTANT for bytes with values > 127 this fragment of code does this:
    // -120 = 136 -256
    // -74 = 182 -256
    // -82 = 174 -256
    public static final DecimalFormat amountFormat = new DecimalFormat("###0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * Amounts keep up to 2 decimals and quantities up to 3, so 2.5 gives "2.5" and 3 gives "3".
     * The decimal separator is always '.', and rounding is HALF_EVEN.
     */
    public static final DecimalFormat quantityFormat = new DecimalFormat("###0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private static final SimpleDateFormat DDMMYYFULL = new SimpleDateFormat("ddMMyy");

    public static String lastMessage = "";

    /**
     * Each char keeps its low 8 bits, so the byte count equals String.length(). Chars above 255
     * lose their high bits.
     */
    public static byte[] toBytes(final String sUnicode) {
        byte bytes[] = new byte[sUnicode.length()];
        for (int i = 0; i < sUnicode.length(); i++) {
            byte b = (byte) sUnicode.charAt(i);
            bytes[i] = b;
        }
        return bytes;
    }

    /**
     * The byte is sign-extended, so -120 becomes char 0xFF88, not 136.
     */
    public static String toAsciiString(final byte bytes[]) {
        final StringBuilder sb = new StringBuilder();
        for (byte B : bytes) {
            sb.append((char) B);
        }
        return sb.toString();
    }

    /**
     * Compute CHKS and return an array of bytes with 4 elements<br/>
     * CHKS is sum up data and send the last 4 digits in hexa
     */
    public static byte[] computeChecksum(final byte packet[]) {
        int int_chks = 0;
        byte[] strbytes = new byte[]{
                (byte) '0',
                (byte) '0',
                (byte) '0',
                (byte) '0'};

        for (int i = 1; i < packet.length - 5; i++) {
            System.out.print(packet[i] + " ");
            int aByte;
            // Maps a signed byte into 0..255, so -120 becomes 136.
            if (packet[i] < 0) {
                aByte = packet[i] + 256;
            } else {
                aByte = packet[i];
            }
            int_chks += aByte;
        }

        int_chks = int_chks % 65536;
        int pos = 3;
        while (int_chks > 0) {
            char c = (char) (int_chks % 16);
            // Each nibble is added to '0', so 10..15 become ':'..'?'. A sum of 419 (0x1A3) gives
            // "01:3".
            strbytes[pos--] = (byte) (c + '0');
            int_chks = int_chks / 16;
        }
        return strbytes;
    }

    /**
     * Bits are stored least significant first, so 6 gives [0,1,1,0,0,0,0,0]. Values above 255 are
     * reduced mod 256. Zero or negative input gives all zeros.
     */
    public static byte[] toBits(int i) {
        byte bits[] = new byte[8];
        if (i > 255) {
            i = i % 256;
        }
        int pos = 0;
        while (i > 0) {
            bits[pos] = (byte) (i % 2);
            i = i / 2;
            pos++;
        }
        return bits;
    }

    /**
     * true if b starts with the bytes of a
     */
    public static boolean startsWith(final byte a[], final byte b[]) {
        // b must be at least as long as a, or an index exception is thrown. An empty a always
        // returns true.
        boolean ret = true;
        int i = 0;
        for (final byte B : a) {
            if (B != b[i++]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public static char[] getHexDigits() {
        return new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'};
    }

    public static Date parseDate(String ddmmyyyy) {
        Date res = null;
        try {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
            // Returns null when the text cannot be parsed. Uses the default time zone.
            res = sdf.parse(ddmmyyyy);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static boolean isBitSet(int flag, int bit) {
        // Adding 256 maps a signed byte in -128..-1 to 128..255. For example, -120 becomes 136,
        // with bits 3 and 7 set. Flags in 0..255 become 256..511, and toBits reduces them back mod
        // 256.
        flag = flag + 256;
        boolean set = false;
        try {
            byte bits[] = FiscalUtils.toBits(flag);
            if (bits[bit] == 1) {
                set = true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return set;
    }
}
