package unnamed;

/**
 * This command is used to cash in or cash out<br/>
 * if <int> is 0 adds amount<br/>
 * {@code <int> = [0 | 1] TAB <float>TAB}
 */
public final class CashAmountCommand extends Command2 {

    private double amount;

    public CashAmountCommand(double amount) {
        CMD = 0x46;
        this.amount = amount;
    }

    @Override
    public final byte[] buildData() {
        // A positive amount sends "0". Zero or a negative amount sends "1" with the absolute
        // value, so -5 becomes "1\t5.0\t".
        String s = amount > 0 ? "0" : "1";
        return (s + '\t' + Math.abs(amount) + '\t').getBytes();
    }
}
