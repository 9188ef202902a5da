/*
 * Each choice maps to a serial backend and a forced-DTR flag; RxTx and RxTx_ForceDTR share the
 * RXTX backend and differ only in forceDtr.
 */
package unnamed;

/**
 * Serial library choice of the SERIAL_TYPE setting.
 */
public enum SerialLibType {
	PureJava(SerialBackend.PURE_JAVA, false), RxTx(SerialBackend.RXTX, false), RxTx_ForceDTR(SerialBackend.RXTX, true), DuDe(SerialBackend.DUDE, false);

	private final SerialBackend library;
	private final boolean forceDtr;

	private SerialLibType(SerialBackend library, boolean forceDtr) {
		this.library = library;
		this.forceDtr = forceDtr;
	}

	public SerialBackend getLibrary() {
		return library;
	}

	public boolean isForceDtr() {
		return forceDtr;
	}
}
