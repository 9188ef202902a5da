/*
 * Holds two text buffers, a label and a private numeric buffer read back as an int counter.
 */
package unnamed;

public final class FieldParts {
    public StringBuffer first;
    public StringBuffer second;
    private StringBuffer numeric;
    public String label;

    /**
     * Parses on every call; text that is not an integer throws NumberFormatException.
     */
    public final int getCounter(){ return Integer.parseInt(numeric.toString()); }

    public FieldParts(StringBuffer first, StringBuffer second, StringBuffer numeric, String label) {
        this.first = first;
        this.second = second;
        this.numeric = numeric;
        this.label = label;
    }
}
