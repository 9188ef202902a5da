/*
 * Frame helpers: a 16-bit additive checksum written as four nibble characters and checked on
 * receipt, decoding of a reply's six trailing status bytes into ErrorFlag sets, and a log file per
 * message. FiscalResponse uses parseStatus, and FiscalCommand calls appendChecksum when building a
 * frame.
 */
package unnamed;

import java.io.File;
import java.util.Date;
import java.util.EnumSet;

public class FrameUtils {

    /**
     * Here checksumOffset is the index just past the four checksum bytes; the sum covers indices 0
     * to checksumOffset-5, and only the low nibble of each checksum byte is read, so the
     * '0'+nibble encoding of appendChecksum, with ':' (0x3A) for 10, parses back to hex A.
     */
    public static boolean verifyChecksum(byte[] buffer, int checksumOffset) {
        int i;
        int sum;
        int checksum;

        sum = 0;
        for (i = 0; i < checksumOffset - 4; i++)
            sum = (sum & 0xFFFF) + ByteCodec.toUnsigned(buffer[i]);

        checksum = sum & 0xFFFF;

        String q, w, e, r;
        q = ByteCodec.lowNibbleHex(buffer[checksumOffset - 4]);
        w = ByteCodec.lowNibbleHex(buffer[checksumOffset - 3]);
        e = ByteCodec.lowNibbleHex(buffer[checksumOffset - 2]);
        r = ByteCodec.lowNibbleHex(buffer[checksumOffset - 1]);
        sum = Integer.parseInt(q + w + e + r, 16);

        return (sum == checksum);
    }

    /**
     * Here checksumOffset is where the four digits go; the sum covers indices 1 to
     * checksumOffset-1, skipping the leading byte.
     */
    public static void appendChecksum(byte[] buffer, int checksumOffset) {
        int checksum, i;

        checksum = 0;

        for (i = 1; i < checksumOffset; i++)
            checksum = (checksum & 0xFFFF) + ByteCodec.toUnsigned(buffer[i]);

        // Fiecare semioctet al sumei se scrie ca '0' + valoare.
        byte[] bytes = ByteCodec.shortToBytes((short) checksum);

        // Nibbles 0 to 9 become '0' to '9' and 10 to 15 become ':' to '?', not letters.
        byte b1 = (byte) (ByteCodec.highNibble(bytes[0]) + 48);
        byte b2 = (byte) (ByteCodec.lowNibble(bytes[0]) + 48);
        byte b3 = (byte) (ByteCodec.highNibble(bytes[1]) + 48);
        byte b4 = (byte) (ByteCodec.lowNibble(bytes[1]) + 48);

        buffer[checksumOffset] = b1;
        buffer[checksumOffset + 1] = b2;
        buffer[checksumOffset + 2] = b3;
        buffer[checksumOffset + 3] = b4;
    }

    /**
     * Reads the last six bytes as status bytes 16 to 21, whatever precedes them. Returns a set
     * holding only NONE when no mapped bit is set, and null for null input or an array shorter
     * than six, since the index error is caught and printed.
     */
    public static EnumSet<ErrorFlag> parseStatus(byte[] replyData) {
        if (replyData == null)
            return null;

        try {
            EnumSet<ErrorFlag> r = EnumSet.of(ErrorFlag.NONE);

            byte status16 = replyData[replyData.length - 6],
                    status17 = replyData[replyData.length - 5],
                    status18 = replyData[replyData.length - 4],
                    status19 = replyData[replyData.length - 3],
                    status20 = replyData[replyData.length - 2],
                    status21 = replyData[replyData.length - 1];

            byte[] status = new byte[]{status16, status17, status18, status19, status20, status21};

            /*
             * Status 16
             */
            addStatusFlags(status16, r,
                    /* bit5 */ ErrorFlag.GENERAL_ERROR,
                    /* bit4 */ ErrorFlag.PRINTING_MECHANISM_FAILURE,
                    /* bit3 */ null,
                    /* bit2 */ ErrorFlag.TIME_DATE_IS_NOT_SET,
                    /* bit1 */ ErrorFlag.INVALID_COMMAND_CODE,
                    /* bit0 */ ErrorFlag.SYNTAX_ERROR);


            /*
             * Status 17
             */
            addStatusFlags(status17, r,
                    /* bit5 */ ErrorFlag.THREE_CONSECUTIVE_WRONG_PASSWORDS,
                    /* bit4 */ null,
                    /* bit3 */ null,
                    /* bit2 */ ErrorFlag.RAM_RESET,
                    /* bit1 */ ErrorFlag.COMMAND_EXECUTION_IS_NOT_PERMITTED,
                    /* bit0 */ ErrorFlag.OVERFLOW);


            /*
             * Status 18
             */
            addStatusFlags(status18, r,
                    /* bit5 */ ErrorFlag.OPEN_NON_FISCAL_RECEIPT,
                    /* bit4 */ ErrorFlag.ELECTRONIC_JOURNAL_OVERFLOW,
                    /* bit3 */ ErrorFlag.OPEN_FISCAL_RECEIPT,
                    /* bit2 */ null,
                    /* bit1 */ null,
                    /* bit0 */ ErrorFlag.PAPER_END);


            /*
             * Status 19
             */
            addStatusFlags(status19, r,
                    /* bit5 */ null,
                    /* bit4 */ null,
                    /* bit3 */ null,
                    /* bit2 */ null,
                    /* bit1 */ null,
                    /* bit0 */ null);


            /*
             * Status 20
             */
            addStatusFlags(status20, r,
                    /* bit5 */ ErrorFlag.GENERAL_FISCAL_FM_MEMORY_ERROR,
                    /* bit4 */ ErrorFlag.FULL_FISCAL_MEMORY,
                    /* bit3 */ ErrorFlag.LESS_THAN_60_FREE_RECORDS_IN_FM,
                    /* bit2 */ ErrorFlag.ERROR_RECORD_IN_FM,
                    /* bit1 */ null,
                    /* bit0 */ ErrorFlag.ERROR_WHEN_RECORDING_IN_FM);


            /*
             * Status 21
             */
            addStatusFlags(status21, r,
                    /* bit5 */ ErrorFlag.ECR_IDENTIFICATION_NUMBER_IS_RECORDED_IN_FM,
                    /* bit4 */ ErrorFlag.VAT_RATES_ASSIGNED_AT_LEAST_ONCE,
                    /* bit3 */ ErrorFlag.ECR_IS_FISCALIZED,
                    /* bit2 */ null,
                    /* bit1 */ null,
                    /* bit0 */ ErrorFlag.THE_FM_SET_IN_READONLY_MODE);


            // NONE is kept only when it is the sole member.
            if (r.size() > 1)
                r.remove(ErrorFlag.NONE);

            return r;
        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Maps bits 0 to 5 to the given flags, null meaning unmapped; bits 6 and 7 never yield a flag.
     * For example 0x21 in status 16 adds SYNTAX_ERROR and GENERAL_ERROR.
     */
    private static void addStatusFlags(
            byte statusByte,
            EnumSet<ErrorFlag> flags,
            ErrorFlag bit5,
            ErrorFlag bit4,
            ErrorFlag bit3,
            ErrorFlag bit2,
            ErrorFlag bit1,
            ErrorFlag bit0) {

        addStatusFlag(statusByte, (byte) 0x01, bit0, flags);
        addStatusFlag(statusByte, (byte) 0x02, bit1, flags);
        addStatusFlag(statusByte, (byte) 0x04, bit2, flags);
        addStatusFlag(statusByte, (byte) 0x08, bit3, flags);
        addStatusFlag(statusByte, (byte) 0x10, bit4, flags);
        addStatusFlag(statusByte, (byte) 0x20, bit5, flags);
        addStatusFlag(statusByte, (byte) 0x40, null, flags);
        addStatusFlag(statusByte, (byte) 0x80, null, flags);
    }

    /**
     * With a one-bit mask the all-bits test is a plain bit test.
     */
    private static void addStatusFlag(byte statusByte, byte condition, ErrorFlag m, EnumSet<ErrorFlag> flags) {
        if (m != null)
            if ((statusByte & condition) == condition)
                flags.add(m);
    }

    /**
     * Creates the directory when missing and names the file from the timestamp format, two
     * underscores, the sequence name and .log; failures are logged, never thrown.
     */
    public static void writeLogFile(String path, String seqName, Date date, String rawMessage) {
        String fileName = DateFormats.fileTimestamp.format(date) + "__" + seqName + ".log";

        try {
            (new File(path)).mkdirs();
            FileUtils2.writeFile(path + File.separator + fileName, rawMessage);
        } catch (Exception e) {
            AppLogger.e(FrameUtils.class.getName(), e.toString());
        }
    }
}
