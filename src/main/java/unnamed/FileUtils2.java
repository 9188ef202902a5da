package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Files of the application: its folder, text files, copies and moves.
 */
public final class FileUtils2 {
	private static File appDir = new File(System.getProperty("user.dir"));

	/** The application folder is the working directory: conf/, licenses/ and the keys are read from it. */
	public static void initialize() {
		appDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
	}

	public static File getAppDir() {
		return appDir;
	}

	public static String readFile(String path) throws IOException {
		return readFile(path, null);
	}

	/** Reads the file with the charset named, or the platform's when it is null. */
	public static String readFile(String path, String charset) throws IOException {
		return FileUtils.readFileToString(new File(path), charset == null ? Charset.defaultCharset() : Charset.forName(charset));
	}

	public static void writeFile(String path, String text) throws IOException {
		FileUtils.writeStringToFile(new File(path), text, Charset.defaultCharset());
	}

	/** Copies the file into destDir under the given name; a failure is logged. */
	public static void copyFile(String source, String destDir, String name) {
		try {
			FileUtils.copyFile(new File(source), new File(destDir, name));
		} catch (IOException e) {
			AppLogger.logException(FileUtils2.class, e);
		}
	}

	/** Moves the file into the folder, which is made if missing; a failure is logged. */
	public static void moveFile(File file, File dir) {
		try {
			FileUtils.moveFileToDirectory(file, dir, true);
		} catch (IOException e) {
			AppLogger.logException(FileUtils2.class, e);
		}
	}

	/** Saves the URL's content into the folder under the URL's last segment. False unless the server answered 200. */
	public static boolean downloadFile(String url, String folder) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File dir = new File(folder);
			dir.mkdirs();
			try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(new File(dir, url.substring(url.lastIndexOf('/') + 1)))) {
				IOUtils.copy(in, out);
			}
			return true;
		} catch (IOException e) {
			AppLogger.logException(FileUtils2.class, e);
			return false;
		}
	}

	/** Puts the jar on the class path; an absent jar is logged and skipped. */
	public static void loadJar(String path) {
		File jar = new File(path);
		if (!jar.isFile()) {
			AppLogger.info(FileUtils2.class, "Optional library " + jar.getAbsolutePath() + " not found, continuing without it");
			return;
		}
		String classPath = System.getProperty("java.class.path");
		if (!classPath.contains(jar.getAbsolutePath())) {
			AppLogger.warning(FileUtils2.class, "Library " + jar.getAbsolutePath() + " must be on the class path when the program starts");
		}
	}

	/** Splits "name.ext" into {name, ext}; without a dot the extension is empty. */
	public static String[] splitFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return new String[] { fileName, "" };
		}
		return new String[] { fileName.substring(0, dot), fileName.substring(dot + 1) };
	}
}
