package unnamed;

/**
 * Checked exception whose toString always returns "Forced Termination".
 */
public final class ForcedTerminationException2 extends Exception {

    @Override
    public final String toString()
    {
        return "Forced Termination";
    }
}
