package unnamed;

/**
 * This class represents a byte response
 * The ASCII response on one line only is a byte
 *
 */
public final class ByteResponse extends Response2 {

    public ByteResponse(String[] linesAsStr) {
        super();

        if(linesAsStr.length <= 0) return;
        Byte.parseByte(linesAsStr[0]);
    }
}
