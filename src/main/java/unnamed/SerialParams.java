package unnamed;

import java.io.IOException;

/**
 * Line settings for opening a serial port with PureJavaComm: the port name and speed, always 8
 * data bits and 1 stop bit.
 */
public final class SerialParams {

	public String portName;
	public int speed;

	/**
	 * A missing port name or a speed that is not positive fails the connect.
	 */
	public void validate() throws IOException {
		if (portName == null || portName.trim().isEmpty() || speed <= 0) {
			throw new IOException("Parametri port serial incorecti : \"" + portName + "\" viteza " + speed);
		}
	}

	public void normalize() {
		portName = portName.trim();
	}

	public int getDataBits() {
		return purejavacomm.SerialPort.DATABITS_8;
	}

	public int getStopBits() {
		return purejavacomm.SerialPort.STOPBITS_1;
	}
}
