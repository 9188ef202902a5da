/*
 * Sends a multipart/form-data request over HttpURLConnection. The constructor prepares the
 * connection and a boundary. Header fields must be added before the first form field or file part,
 * because body() opens the output stream at that point and HttpURLConnection rejects request
 * properties once connected. Parts go out in call order, each opened by the boundary line. finish
 * writes the closing boundary, sends the request and returns the reply lines.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A multipart/form-data POST: header fields, form fields and file parts are written as they are
 * added, and finish returns the server's reply lines.
 */
public final class MultipartUtil {

	/**
	 * The multipart format requires CRLF line ends, whatever the platform's line separator.
	 */
	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private final HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	public MultipartUtil(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// The boundary is the millisecond clock between === markers; it must not occur inside any
		// part's content.
		boundary = "===" + System.currentTimeMillis() + "===";
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		// doOutput makes the request carry a body, which HttpURLConnection then sends as POST.
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * The request body is opened at the first part, after the header fields are set.
	 */
	private PrintWriter body() throws IOException {
		if (writer == null) {
			outputStream = httpConn.getOutputStream();
			// Autoflush acts only on println, printf and format, not on append, so each part
			// flushes explicitly.
			writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
		}
		return writer;
	}

	public void addHeaderField(String name, String value) {
		httpConn.setRequestProperty(name, value);
	}

	public void addFormField(String name, String value) throws IOException {
		// body() comes first because writer is still null until the first part; the following
		// lines use writer directly.
		body().append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		body().append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// The part headers are flushed before the raw copy, since the file bytes go straight to
		// outputStream and bypass the writer's buffer.
		writer.flush();
		try (InputStream inputStream = new FileInputStream(uploadFile)) {
			IOUtils.copy(inputStream, outputStream);
		}
		outputStream.flush();
		// The CRLF after the file bytes ends the part before the next boundary.
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Closes the request and reads the reply; a status other than 200 throws IOException.
	 */
	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();
		// The trailing "--" marks the end of the body; with no earlier part, this call opens the
		// stream and sends only this line.
		body().append("--" + boundary + "--").append(LINE_FEED);
		// Closing the writer also closes outputStream, which completes the request before the
		// status is read.
		writer.close();
		int status = httpConn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			// Any status but 200, other 2xx codes included, throws before the reply is read.
			throw new IOException("Server returned non-OK status: " + status);
		}
		// The reply is decoded with the same charset as the request.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
			String line;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
		}
		httpConn.disconnect();
		return response;
	}
}
