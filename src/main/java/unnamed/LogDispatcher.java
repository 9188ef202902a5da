package unnamed;

public final class LogDispatcher {
    /**
     * Every message goes to the listener's error method whatever logType is. Nothing happens while
     * no listener is set.
     */
    public static void log(String logType, String message) {
        EcrLogger listener = AppState.getInstance().listener;
        if (listener != null)
            listener.error(logType, message);
    }
}
