package unnamed;

import java.util.Date;

import ro.ixsanix.ecr.datecs.NewMP55;

/**
 * Answers of a NewMP55 handler: every finished job goes to the handler's receipt writers (the .nrb
 * answer and the wake-up of single mode); refusals are shown only with errorNotifications on.
 */
public final class EcrProtocolImpl implements EcrProtocol {

	private final NewMP55 handler;

	public EcrProtocolImpl(NewMP55 handler) {
		this.handler = handler;
	}

	@Override
	public void onPrinted(ReceiptJob job, boolean last) {
		// Report, cash and refused jobs carry no receipt number (-1): the writers then only wake
		// single mode, after the last job.
		for (ReceiptWriter writer : handler.listeners) {
			writer.writeReceipt(job.getNrBonFiscal(), job.getNrZ(), job.getKey(), last, job.getNrBonWithinCurrentZ());
		}
	}

	@Override
	public void onError(String message) {
		AppLogger.error(this, message);
		EcrLogger listener = AppState.getInstance().listener;
		if (NewMP55.isErrorNotifications(handler) && listener != null) {
			listener.error(message, MessageKind.ERROR);
		}
	}

	@Override
	public void onDate(Date deviceDate) {
		AppState.getInstance().syncClock(deviceDate);
	}
}
