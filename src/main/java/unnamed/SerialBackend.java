package unnamed;

/**
 * The library that opens a serial port.
 */
public enum SerialBackend {
	PURE_JAVA, RXTX, DUDE
}
