package unnamed;

import java.io.Serializable;
import java.util.Map;

/**
 * Base of every command kept in a ReceiptJob. This level builds the one-byte-code Datecs frame,
 * whose data (from buildData) starts with the command byte:
 * SOH, LEN, SEQ, data, ENQ, four checksum digits, ETX. LEN is 0x20 plus the byte count from LEN
 * to ENQ, and SEQ is 0x20 plus the sequence number. It also carries the per-command error count
 * and, for report downloads, the results folder and the report parameters.
 */
public abstract class FiscalCommand2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private int errCount = 0;
	private String resultsFolder;
	private Map params;

	protected abstract byte[] buildData();

	public byte[] getBytes(int seq) {
		byte[] data = buildData();
		byte[] frame = new byte[data.length + 9];
		frame[0] = 0x01;
		frame[1] = (byte) (0x20 + data.length + 3);
		frame[2] = (byte) (0x20 + seq);
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[data.length + 3] = 0x05;
		System.arraycopy(FiscalUtils.computeChecksum(frame), 0, frame, data.length + 4, 4);
		frame[data.length + 8] = 0x03;
		return frame;
	}

	public final int getErrCount() {
		return errCount;
	}

	public final void increaseErrCount() {
		errCount++;
	}

	public final void clearErrors() {
		errCount = 0;
	}

	public final String getResultsFolder() {
		return resultsFolder;
	}

	public final void setResultsFolder(String resultsFolder) {
		this.resultsFolder = resultsFolder;
	}

	public final Map getParams() {
		return params;
	}

	public final void setParams(Map params) {
		this.params = params;
	}
}
