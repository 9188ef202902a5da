/*
 * Keeps the first two reply fields, shows only the first in toString, and logs when there is no
 * third field.
 */
package unnamed;

public final class ErrorCodeResponse extends Response2 {

    private String errCode;
    private String code;

    @Override
    public final String toString() {
        return "[errCode : " + errCode + " ]";
    }

    public ErrorCodeResponse(String vals[]) {
        // A one-element array throws on vals[1], and an empty array leaves both fields null.
        if (vals.length > 0) {
            errCode = vals[0];
            code = vals[1];
            if (vals.length < 3) {//result without explanation
                System.out.println("No explanation for err code " + code);
            }
        }
    }
}
