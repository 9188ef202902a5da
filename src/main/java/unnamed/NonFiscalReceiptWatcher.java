/*
 * Polls a file path every 100 ms on its own thread, which the constructor starts after setting the
 * fields, and passes the path to the listener's printNonFiscalFile whenever the file exists. The
 * loop never ends, and any Throwable is printed before polling continues.
 */
package unnamed;

import java.io.File;

public final class NonFiscalReceiptWatcher extends Thread {
	private String filePath;
	private long pollInterval = 100L;
	private EcrHandler listener;

	public NonFiscalReceiptWatcher(String filePath, EcrHandler listener) {
		this.filePath = filePath;
		this.listener = listener;
		this.setName("NonFiscalReceiptPrintingThread");
		this.start();
	}

	@Override
	public final void run() {

		while (true) {
			try {

				File file = new File(this.filePath);

				if (file.exists()) {
					this.listener.printNonFiscalFile(this.filePath);
				}

				try {
					Thread.sleep(this.pollInterval);
				} catch (InterruptedException e) {
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
