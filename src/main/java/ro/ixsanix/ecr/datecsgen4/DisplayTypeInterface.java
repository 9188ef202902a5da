package ro.ixsanix.ecr.datecsgen4;

/**
 * Where the driver shows its messages and asks its questions: dialogs on the desktop, the log
 * when headless.
 */
public interface DisplayTypeInterface
{
	void showTextToUserAndWait(String text, String title);

	boolean askTextToUserAndWait(String text, String title);
}
