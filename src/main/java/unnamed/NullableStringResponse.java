package unnamed;

/**
 * This class represents a NULLABLE string response
 * Sometimes the string can be a 0 indicating null
 *
 */
public final class NullableStringResponse extends Response2 {

    public String value;

    public NullableStringResponse(String[] linesAsStr) {
        super();

        if(linesAsStr.length <= 0) {
            value = null; // no value
        } else if(linesAsStr[0].equals("0"))  {
            value = null; // no value
        } else {
            value = linesAsStr[0];
        }
    }
}
