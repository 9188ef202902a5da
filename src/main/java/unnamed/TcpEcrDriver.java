/*
 * Gives EcrDriver socket-backed streams. connect opens the socket and sets the input and output
 * the base class uses. read returns one byte, or -1 when none arrives within REPLY_TIMEOUT.
 * disconnect closes the socket.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * EcrDriver over LAN; the port is "tcp=HOST=PORT".
 */
public final class TcpEcrDriver extends EcrDriver {

    private Socket socket;

    public TcpEcrDriver(String port, EcrCallback callback, int ecrId) {
        super(port, 0, callback, ecrId);
    }

    @Override
    protected boolean connect() {
        try {
            Vector<String> parts = CommonUtils.split(port, '=');
            socket = new Socket();
            // Host and port are the second and third '='-separated parts; a missing part or a
            // non-numeric port throws into the catch, and the connect waits at most 5000 ms.
            socket.connect(new InetSocketAddress(parts.get(1), Integer.parseInt(parts.get(2))), 5000);
            socket.setSoTimeout(REPLY_TIMEOUT);
            input = new BufferedInputStream(socket.getInputStream());
            output = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            AppLogger.error(this, e);
            // Closes any half-opened socket before reporting failure.
            disconnect();
            return false;
        }
    }

    @Override
    protected int read() throws IOException {
        try {
            int b = input.read();
            // End of stream becomes EOFException, so a return of -1 only ever means a timeout.
            if (b < 0)
                throw new EOFException("conexiune inchisa de casa de marcat");
            return b;
        } catch (SocketTimeoutException e) {
            return -1;
        }
    }

    @Override
    protected void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
