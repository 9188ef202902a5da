package unnamed;

/**
 * This file represents the Ok response (0 for Ok)
 *
 */
public final class OkResponse extends Response2 {

    public OkResponse(String[] linesAsStr) {
        super();

        linesAsStr[0].equals("0");
    }
}
