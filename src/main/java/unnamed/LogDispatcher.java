package unnamed;

public final class LogDispatcher {
    /**
     * Every message goes to the listener's error method whatever its kind is. Nothing happens while
     * no listener is set.
     */
    public static void log(String message, String kind) {
        EcrLogger listener = AppState.getInstance().listener;
        if (listener != null)
            listener.error(message, kind);
    }
}
