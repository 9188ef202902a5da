package unnamed;

/**
 * Byte helpers of the Datecs old-protocol frames: unsigned values and nibbles.
 */
public final class ByteCodec {

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int highNibble(byte b) {
        return (b >> 4) & 0x0F;
    }

    public static int lowNibble(byte b) {
        return b & 0x0F;
    }

    /**
     * The low nibble as one hex digit, e.g. 0x3A gives "a".
     */
    public static String lowNibbleHex(byte b) {
        return Integer.toHexString(lowNibble(b));
    }

    /**
     * High byte first.
     */
    public static byte[] shortToBytes(short s) {
        return new byte[]{(byte) (s >> 8), (byte) s};
    }
}
