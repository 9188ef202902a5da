/*
 * Command 0x6A whose data is the millisecond count as decimal text plus a tab, for example 500 and
 * a tab.
 */
package unnamed;

/**
 * pause, in miliseconds
 */
public final class PauseCommand extends Command2 {

    private int milisec;

    public PauseCommand(int milisec) {
        CMD = 0x6A;
        this.milisec = milisec;

    }

    @Override
    public final byte[] buildData() {
        return (milisec + "" + '\t').getBytes();
    }
}
