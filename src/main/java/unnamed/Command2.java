package unnamed;

/**
 * Base of the new-generation Datecs commands. The frame is
 * SOH, LEN(4), SEQ, CMD(4), data, ENQ, BCC(4), ETX, where each 4-byte number is written as four
 * hex digits offset by 0x30 (0xA..0xF become ':'..'?'). LEN is 0x20 + 10 + the data length,
 * SEQ is 0x20 + the sequence number, CMD is the command number and BCC is the sum of the bytes
 * from LEN to ENQ. For example command 62 with no data and sequence 1 gives
 * 01 30 30 32 3A 21 30 30 33 3E 05 30 31 3C 33 03.
 */
public abstract class Command2 extends FiscalCommand2 {

	private static final long serialVersionUID = 1L;

	protected int CMD;

	private boolean last;

	/**
	 * Sale lines and payments are numbered in their receipt, so equal commands at different
	 * positions stay distinct in the not-printed lists.
	 */
	private int positionForCompare;

	@Override
	public abstract byte[] buildData();

	@Override
	public byte[] getBytes(int seq) {
		byte[] data = buildData();
		byte[] frame = new byte[data.length + 16];
		frame[0] = 0x01;
		putHex(frame, 1, 0x20 + 10 + data.length);
		frame[5] = (byte) (0x20 + seq);
		putHex(frame, 6, CMD);
		System.arraycopy(data, 0, frame, 10, data.length);
		frame[data.length + 10] = 0x05;
		System.arraycopy(FiscalUtils.computeChecksum(frame), 0, frame, data.length + 11, 4);
		frame[data.length + 15] = 0x03;
		return frame;
	}

	private static void putHex(byte[] frame, int pos, int value) {
		for (int i = 3; i >= 0; i--) {
			frame[pos + i] = (byte) (0x30 + (value & 0x0F));
			value >>= 4;
		}
	}

	public final void setLast(boolean last) {
		this.last = last;
	}

	public final void setPositionForCompare(int positionForCompare) {
		this.positionForCompare = positionForCompare;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Command2 that = (Command2) o;
		return CMD == that.CMD && positionForCompare == that.positionForCompare;
	}

	@Override
	public int hashCode() {
		return 31 * CMD + positionForCompare;
	}
}
