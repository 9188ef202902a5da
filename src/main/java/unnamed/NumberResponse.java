package unnamed;

/**
 * This class represents a number response
 * The ASCII response on one line only is a number
 *
 */
public final class NumberResponse extends Response2 {

    public NumberResponse(String[] linesAsStr) {
        super();

        if(linesAsStr.length <= 0) return;
        Integer.parseInt(linesAsStr[0]);
    }
}
