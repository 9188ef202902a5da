/*
 * A refusing stand-in for the proprietary licence-store client (lib/memshare_export.jar), which
 * is not available. It is the licence server's client, so it always refuses: the login fails, so
 * the client never connects; nothing is stored and nothing is served.
 */
package eu.memshare.export.main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eu.memshare.export.dao.MemshareFile;
import eu.memshare.export.dao.MemshareNode;
import eu.memshare.export.dao.NodeFilter;

public final class MemshareClient {

	/** Told of the progress of a file transfer. */
	public interface FileTransferListener {
		void transferred(long bytes, long total);
	}

	private static MemshareClient instance;

	private boolean connected = false;

	private MemshareClient() {
	}

	public static synchronized MemshareClient getInstance() {
		if (instance == null) {
			instance = new MemshareClient();
		}
		return instance;
	}

	public static FileTransferListener buildFileTransferListener() {
		return (bytes, total) -> System.out.println("Memshare transfer: " + bytes + "/" + total);
	}

	/** Refuses every login: the licence store is not reachable from here. */
	public boolean loginAndConnect(String url, String user, String password, String account, boolean keepAlive) {
		connected = false;
		System.err.println("Memshare: login refused for " + user + " at " + url);
		return connected;
	}

	public boolean connected() {
		return connected;
	}

	/** Nothing is stored: every save is refused (null or false) and logged. */
	private boolean refuse(String what, Object target) {
		System.err.println("Memshare: not connected, " + what + " not stored (" + target + ")");
		return false;
	}

	public Long saveMemshareNode(Long parentId, String title, boolean unique) {
		refuse("node", title);
		return null;
	}

	public Boolean saveMemshareTags(Long nodeId, Map<String, List<String>> tags, boolean replace, boolean unique) {
		return refuse("tags", nodeId);
	}

	public Boolean saveMemshareFile(Long nodeId, File file, FileTransferListener listener, boolean replace, String name)
			throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return refuse(name, nodeId);
	}

	public Boolean saveMemshareMicrosheetValuesAsString(Long nodeId, Map<String, List<Map<String, String>>> values,
			boolean replace, boolean unique) {
		return refuse("microsheets", nodeId);
	}

	public List<MemshareNode> getChildrenNodes(Long parentId, NodeFilter filter) {
		return new ArrayList<MemshareNode>();
	}

	public List<MemshareFile> getMemshareFiles(Long nodeId) {
		return new ArrayList<MemshareFile>();
	}

	public void downloadMemshareFile(MemshareFile file, File destination, FileTransferListener listener) throws IOException {
		throw new IOException("Memshare: not connected, " + file.getName() + " not served");
	}
}
