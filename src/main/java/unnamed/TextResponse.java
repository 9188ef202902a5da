package unnamed;

/**
 * This class represents an ASCII response
 * For the commands that expect an ASCII response, possibly on more lines
 *
 */
public final class TextResponse extends Response2 {

    public String text;

    public TextResponse(String[] linesAsStr) {
        super();

        if(linesAsStr.length==2) {
            text = linesAsStr[1];
        } else {
            if(linesAsStr.length <= 0) return;
            text = linesAsStr[0].substring(5); // first 5 excluded
            linesAsStr[0].substring(0, 4);
        }

    }

}
