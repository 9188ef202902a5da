/*
 * Builds command 0x33 from a print flag, a display flag and an optional reduction, and the
 * constructor calls getBytes(0) once the fields are set.
 */
package unnamed;

public final class PrintOptionsCommand extends FiscalCommand2 {

    private static byte CMD = 0x33;

    private boolean print;
    private boolean display;
    private Double reducere;
    private int tip;


    /**
     * @param tip , 0=%, oricare != 0 sumă fixă
     */
    public PrintOptionsCommand(boolean print, boolean display, Double reducere, int tip) {
        this.print = print;
        this.display = display;
        this.reducere = reducere;
        this.tip = tip;
        getBytes(0);
    }

    @Override
    protected final byte[] buildData() {
        // The 4 covers the command byte, the two flag bytes and the marker slot. With no reduction
        // the slot stays a zero byte and the array is 4 long. Example: print true, display false,
        // reduction 10 and tip 0 give command, 1, 0, comma, 1, 0.
        int len = 4;
        byte rB[] = null;
        if (reducere != null) {
            rB = FiscalUtils.toBytes(FiscalUtils.amountFormat.format(reducere));
            len += rB.length;
        }
        byte[] data = new byte[len];
        data[0] = CMD;
        if (print) {
            data[1] = (byte) '1';
        } else {
            data[1] = (byte) '0';
        }
        if (display) {
            data[2] = (byte) '1';
        } else {
            data[2] = (byte) '0';
        }
        if (rB != null) {
            if (tip == 0) {
                data[3] = (byte) ',';// % reduction
            } else {
                data[3] = (byte) ';';// absolute reduction
            }
            System.arraycopy(rB, 0, data, 4, rB.length);
        }
        return data;
    }
}
