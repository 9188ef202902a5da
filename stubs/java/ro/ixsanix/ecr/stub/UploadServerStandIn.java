/*
 * A stand-in for the report upload server (easyAnafUploadUrl), which can't be had here: a small
 * HTTP server on 127.0.0.1 that takes the multipart POST the XML export sends, stores each file
 * part under <storeDir>/<code>/, and answers with that code, a new one per upload.
 */
package ro.ixsanix.ecr.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UploadServerStandIn {

	/** One upload: its code, its text fields and the names of the files stored. */
	public record Upload(String code, Map<String, String> fields, List<String> files) {
	}

	private final HttpServer server;
	private final Path storeDir;
	private final List<Upload> uploads = new ArrayList<Upload>();

	public UploadServerStandIn(int port, Path storeDir) throws IOException {
		this.storeDir = storeDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		UploadServerStandIn standIn = new UploadServerStandIn(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "uploads"));
		standIn.start();
		System.out.println("Upload server stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(uploads);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
		if (!"POST".equals(exchange.getRequestMethod()) || boundaryAt < 0) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String code;
		synchronized (this) {
			code = "UP" + String.format("%06d", uploads.size() + 1);
			Path dir = Files.createDirectories(storeDir.resolve(code));
			Map<String, String> fields = new LinkedHashMap<String, String>();
			List<String> files = new ArrayList<String>();
			for (byte[] part : split(body, ("--" + type.substring(boundaryAt + 9)).getBytes(StandardCharsets.ISO_8859_1))) {
				int end = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
				if (end < 0) {
					continue;
				}
				String headers = new String(part, 0, end, StandardCharsets.ISO_8859_1);
				byte[] content = java.util.Arrays.copyOfRange(part, end + 4, Math.max(end + 4, part.length - 2));
				String name = attribute(headers, "name");
				String fileName = attribute(headers, "filename");
				if (fileName != null) {
					Files.write(dir.resolve(Path.of(fileName).getFileName()), content);
					files.add(fileName);
				} else if (name != null) {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			uploads.add(new Upload(code, fields, files));
		}
		byte[] reply = code.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	/** The parts between the boundary lines, each without its leading CRLF. */
	private static List<byte[]> split(byte[] body, byte[] boundary) {
		List<byte[]> parts = new ArrayList<byte[]>();
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int start = at + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			if (next < 0 || start > body.length) {
				break;
			}
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			part.write(body, start, next - start);
			parts.add(part.toByteArray());
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
