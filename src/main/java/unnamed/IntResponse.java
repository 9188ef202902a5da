package unnamed;

/**
 * This class represents an int response
 * For the commands that expect an int response
 *
 */
public final class IntResponse extends Response2 {
    public IntResponse(String[] linesAsStr) {
        super();

        if(linesAsStr.length <= 0) return;
        Integer.parseInt(linesAsStr[0]);
    }
}
