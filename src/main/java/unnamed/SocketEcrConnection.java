/*
 * Replaces the serial connect with a TCP connection whose host and port are taken from the
 * configured name. The socket's streams are stored in the inherited input and output fields.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public final class SocketEcrConnection extends AbstractEcrConnection {

	private Socket socket;

	/**
	 * The fourth argument becomes the correction maximum that getCorrectionMaxValue() returns.
	 */
	public SocketEcrConnection(EcrConfig config, EcrReportDispatcher reportHandler, int ecrId, double delay) {
		super(config, reportHandler, ecrId, delay);
	}

	@Override
	public final boolean connect() {
		try {
			// As on the serial paths, an earlier socket is closed and three seconds pass before
			// the new connection is made.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// ignored
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// ignored
				}
			}
			socket = null;
			Vector parts;
			// the configured name holds '='-separated fields: the second is the host, the third the port
			if ((parts = CommonUtils.split(config.getName(), '=')).size() < 3 || !StringUtils.isNotBlank((String) parts.get(1)) || !StringUtils.isNumeric((String) parts.get(2))) {
				AppLogger.fatal(this, "Configurare incorecta . Eroare fatala!!");
				CommonUtils.exit();
			}
			// A name such as "x=host=9100" gives the host "host" and the port 9100. A malformed
			// name is logged as fatal first and CommonUtils.exit() is called.
			String host = (String) parts.get(1);
			int port = Integer.parseInt((String) parts.get(2));
			socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(host, port);
			socket.connect(address);
			// Reads block for at most 10 seconds before a SocketTimeoutException. connect() above
			// sets no timeout of its own.
			socket.setSoTimeout(10000);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			return true;
		} catch (IOException e) {
			AppLogger.error(this, e);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException io) {
					// ignored
				}
			}
		}
		return false;
	}

}
