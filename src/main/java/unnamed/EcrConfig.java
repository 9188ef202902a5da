package unnamed;

/**
 * Connection settings of one fiscal device: the port name (a serial port, or "tcp=HOST=PORT"),
 * the line speed and serial options, plus the driver options read from the ECR properties.
 */
public final class EcrConfig {

	private String name;
	private int speed;
	private SerialBackend library = SerialBackend.PURE_JAVA;
	private Integer flowControl;
	private boolean rts;
	private boolean forceDtr;
	private boolean shortTake;
	private String reportXmlExternalFolderRoot;
	private String reportPeriodicalExternalFolderRoot;
	private boolean zReportAutomatic;
	private boolean copieAtCuiAutomatic;
	private String speedMapping;

	public EcrConfig(String name, int speed) {
		this.name = name;
		this.speed = speed;
	}

	public final String getName() {
		return name;
	}

	public final int getSpeed() {
		return speed;
	}

	public final SerialBackend getLibrary() {
		return library;
	}

	public final void setLibrary(SerialBackend library) {
		this.library = library;
	}

	/**
	 * null keeps the port's current flow control mode.
	 */
	public final Integer getFlowControl() {
		return flowControl;
	}

	public final void setFlowControl(Integer flowControl) {
		this.flowControl = flowControl;
	}

	public final boolean isRts() {
		return rts;
	}

	public final void setRts(boolean rts) {
		this.rts = rts;
	}

	public final boolean isForceDtr() {
		return forceDtr;
	}

	public final void setForceDtr(boolean forceDtr) {
		this.forceDtr = forceDtr;
	}

	public final void setShortTake(boolean shortTake) {
		this.shortTake = shortTake;
	}

	public final String getReportXmlExternalFolderRoot() {
		return reportXmlExternalFolderRoot;
	}

	public final void setReportXmlExternalFolderRoot(String reportXmlExternalFolderRoot) {
		this.reportXmlExternalFolderRoot = reportXmlExternalFolderRoot;
	}

	public final void setReportPeriodicalExternalFolderRoot(String reportPeriodicalExternalFolderRoot) {
		this.reportPeriodicalExternalFolderRoot = reportPeriodicalExternalFolderRoot;
	}

	public final boolean iszReportAutomatic() {
		return zReportAutomatic;
	}

	public final void setzReportAutomatic(boolean zReportAutomatic) {
		this.zReportAutomatic = zReportAutomatic;
	}

	public final boolean isCopieAtCuiAutomatic() {
		return copieAtCuiAutomatic;
	}

	public final void setCopieAtCuiAutomatic(boolean copieAtCuiAutomatic) {
		this.copieAtCuiAutomatic = copieAtCuiAutomatic;
	}

	/**
	 * "k=v,k=v": a device speed code read from FpComBaudRate mapped to the code to set instead.
	 */
	public final String getSpeedMapping() {
		return speedMapping;
	}

	public final void setSpeedMapping(String speedMapping) {
		this.speedMapping = speedMapping;
	}
}
