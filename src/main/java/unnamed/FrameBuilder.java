/*
 * Builds fixed 69-byte frames for the device, a payment frame and a status request, and wraps
 * received signals or frames into FiscalReply objects. Both frames share one layout: STX, three
 * header bytes, six 10-byte amount fields padded with spaces, ETX at index 64 and four hex
 * checksum characters from addChecksum. The checksum accumulator is an instance field that
 * addChecksum resets on each call.
 */
package unnamed;

import java.util.Arrays;
import java.util.Vector;

public final class FrameBuilder
        /*
         * Contine metode statice care returneaza mesaje pentru casa de marcat,
         * dupa cum si mesaje primite de la casa de marcat (FiscalReply).
         */ {
    /**
     * Schelet de mesaj
     */
    public static byte[] template = {
            2,
            (byte) 'S',
            (byte) 'q',
            (byte) '1',
            '0', '0', '0', '0', '0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0', '0', '0',
            3,
            '0',
            '0',
            '6',
            'D'};

    private Checksum xor = new Checksum();

    /**
     * Sums each payment by type; codes outside the five PaymentType2 constants are ignored, and
     * every element must be a Payment2 or the cast fails. A null or empty vector leaves all
     * amounts at zero, so the whole total is sent as cash.
     */
    public final byte[] buildPaymentMessage(double sumNetArticles, Vector payments) {
        double cashAmount = 0.0;
        double checkAmount = 0.0;
        double CCAmount = 0.0;
        double couponAmount = 0.0;
        double cardAmount = 0.0;

        int paymentType;
        double paymentValue;
        Payment2 p;
        if (payments != null && payments.size() > 0)
            for (int i = 0; i < payments.size(); ++i) {
                p = (Payment2) payments.get(i);
                paymentType = p.getType();
                paymentValue = p.getValue();

                if (paymentType == PaymentType2.CASH)
                    cashAmount += paymentValue;

                else if (paymentType == PaymentType2.CHECK)
                    checkAmount += paymentValue;

                else if (paymentType == PaymentType2.CC)
                    CCAmount += paymentValue;

                else if (paymentType == PaymentType2.COUPON)
                    couponAmount += paymentValue;

                else if (paymentType == PaymentType2.CARD)
                    cardAmount += paymentValue;
            }

        // Restul neacoperit de plati se adauga la numerar.
        if (sumNetArticles > cashAmount + checkAmount + CCAmount + couponAmount + cardAmount)
            cashAmount += (sumNetArticles - cashAmount - checkAmount - CCAmount - couponAmount - cardAmount);

        // Spaces fill every byte not set below, so an unwritten amount field stays blank.
        byte[] message = new byte[69];
        Arrays.fill(message, (byte) ' ');

        message[0] = 2;
        message[1] = (byte) 'D';
        message[2] = (byte) 'q';
        message[3] = (byte) '4';

        int from, length;
        byte[] bytes;
        String number;

        // Sumele sunt aliniate la dreapta in campuri de cate 10 octeti.
        number = ArgParser.formatAmount(sumNetArticles).replace(".", "");
        bytes = number.getBytes();
        // Field 0 ends at index 13 and field k at 13 + 10k, right-aligned; a four-digit string
        // such as 1250 lands at indices 10 to 13.
        from = 14 - bytes.length;
        System.arraycopy(bytes, 0, message, from, bytes.length);

        // Cash is always written, even at zero; with total 100, 30 on card and 50 cash it carries
        // 70 after the shortfall step.
        number = ArgParser.formatAmount(cashAmount).replace(".", "");
        bytes = number.getBytes();
        from = 14 - bytes.length + 10;
        System.arraycopy(bytes, 0, message, from, bytes.length);

        // Non-cash fields are written only for positive amounts.
        if (checkAmount > 0) {
            number = ArgParser.formatAmount(checkAmount).replace(".", "");
            bytes = number.getBytes();
            from = 14 - bytes.length + 10 * 2;
            System.arraycopy(bytes, 0, message, from, bytes.length);
        }

        if (CCAmount > 0) {
            number = ArgParser.formatAmount(CCAmount).replace(".", "");
            bytes = number.getBytes();
            from = 14 - bytes.length + 10 * 3;
            System.arraycopy(bytes, 0, message, from, bytes.length);
        }

        if (couponAmount > 0) {
            number = ArgParser.formatAmount(couponAmount).replace(".", "");
            bytes = number.getBytes();
            from = 14 - bytes.length + 10 * 4;
            System.arraycopy(bytes, 0, message, from, bytes.length);
        }

        if (cardAmount > 0) {
            number = ArgParser.formatAmount(cardAmount).replace(".", "");
            bytes = number.getBytes();
            from = 14 - bytes.length + 10 * 5;
            System.arraycopy(bytes, 0, message, from, bytes.length);
        }

        // Index 64, the last byte the checksum covers.
        message[message.length - 5] = 3;

        addChecksum(message);

        return message;
    }

    public final byte[] buildStatusRequest() {
        byte[] message = new byte[69];
        Arrays.fill(message, (byte) ' ');

        message[0] = 2;
        message[1] = (byte) 'D';
        message[2] = (byte) 'q';
        message[3] = (byte) '3';
        message[message.length - 5] = 3;

        addChecksum(message);

        return message;
    }

    /**
     * XORs bytes 1 to 64, each unsigned and shifted left by (index-1) mod 9, so indices 1, 10 and
     * 19 are unshifted and index 9 shifts by 8; the first two bytes from toBytes are then written
     * as four hex characters at indices 65 to 68.
     */
    public final void addChecksum(byte[] message) {
        byte[] states;

        xor.value = 0;

        for (int i = 1; i < 65; i++)
            xor.value ^= ((message[i] & 0xff) << (i - 1) % 9);

        states = xor.toBytes();

        message[65] = (byte) ByteCodec.highNibbleHex(states[0]).charAt(0);
        message[66] = (byte) ByteCodec.lowNibbleHex(states[0]).charAt(0);
        message[67] = (byte) ByteCodec.highNibbleHex(states[1]).charAt(0);
        message[68] = (byte) ByteCodec.lowNibbleHex(states[1]).charAt(0);
    }

    /**
     * Each factory wraps one received signal in a fresh FiscalReply with the matching status;
     * FrameReader calls them as bytes arrive.
     */
    public static FiscalReply ack() {
        FiscalReply m = new FiscalReply();
        m.status = ReplyCode.ACK;

        return m;
    }

    public static FiscalReply nack() {
        FiscalReply m = new FiscalReply();
        m.status = ReplyCode.NACK;

        return m;
    }

    public static FiscalReply end() {
        FiscalReply m = new FiscalReply();
        m.status = ReplyCode.END;

        return m;
    }

    public static FiscalReply error() {
        FiscalReply m = new FiscalReply();
        m.status = ReplyCode.ERROR;

        return m;
    }

    public static FiscalReply enquire() {
        FiscalReply m = new FiscalReply();
        m.status = ReplyCode.ENQUIRE;

        return m;
    }

    /**
     * Keeps the given array itself, which toString decodes with the platform default charset.
     */
    public static FiscalReply packed(byte[] data) {
        FiscalReply m = new FiscalReply();
        m.status = ReplyCode.PACKED;
        m.data = data;

        return m;
    }
}
