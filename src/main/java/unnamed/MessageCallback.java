package unnamed;

/**
 * Callback that takes two strings for each message it handles.
 */
public abstract interface MessageCallback
{
  public abstract void handle(String paramString1, String paramString2);
}
