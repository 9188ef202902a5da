package unnamed;

/**
 * Stage of an XML report download (command 128): INIT after the start request, HEADER when the
 * device announces a file name and size, DOWNLOAD for each base64 chunk of that file.
 */
public enum DownloadPhase {
	INIT,
	HEADER,
	DOWNLOAD
}
