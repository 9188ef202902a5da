package unnamed;

/**
 * Reply to command 128 (XML report download). The stage follows from the number of fields:
 * only the error code = INIT, code + file name + size = HEADER, code + base64 chunk = DOWNLOAD.
 */
public final class XmlReportResponse extends Response2 {

	public String code;
	public DownloadPhase stage;
	public int size;
	public String fileName;
	public String chunk;

	public XmlReportResponse(String[] fields) {
		code = fields[0];
		if (fields.length >= 3) {
			stage = DownloadPhase.HEADER;
			fileName = fields[1];
			size = Integer.parseInt(fields[2]);
		} else if (fields.length == 2) {
			stage = DownloadPhase.DOWNLOAD;
			chunk = fields[1];
		} else {
			stage = DownloadPhase.INIT;
		}
	}

	@Override
	public final String toString() {
		return "[code : " + code + " stage : " + stage + " fileName : " + fileName + " size : " + size + " ]";
	}
}
