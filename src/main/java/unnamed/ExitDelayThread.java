package unnamed;

/**
 * Clasa pentru firul de executie ce termina executia aplicatiei dupa un timp.
 * @see Thread
 */
final class ExitDelayThread extends Thread {

    private long time = 2000;

    ExitDelayThread() {
        super();
    }

    @Override
    public final void run() {
        try {
            sleep(time);
        } catch (InterruptedException ie) {
            // intreruperea este ignorata
        }
        CommonUtils.exit();
    }
}
