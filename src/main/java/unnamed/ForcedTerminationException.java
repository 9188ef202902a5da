/*
 * Unchecked exception with a fixed text form and no message or cause.
 */
package unnamed;

public final class ForcedTerminationException extends RuntimeException {
    @Override
    public final String toString() {
        return "Forced Termination";
    }

}
