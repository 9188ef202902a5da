/*
 * Opens the link to a fiscal printer through one of two serial libraries and sets up the state
 * that each connection shares with the code it inherits. The constructor copies settings from
 * EcrConfig into inherited fields, parses the speed mapping, prepares the persistent receipt queue
 * and creates the EcrCallbackHandler that printer callbacks pass through. connect() picks the RXTX
 * or PureJavaComm path from the configured library. Each path closes any earlier port, finds the
 * port by name, opens it and stores its streams in the inherited input and output fields. Failures
 * are logged, a wrong or busy port is also shown to the user, and connect() then returns false.
 */
package unnamed;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AbstractEcrConnection extends FiscalPrinterThread2 {

	private SerialPort serialPort = null;
	private purejavacomm.SerialPort pureJavaPort = null;
	/**
	 * Passed as the owner name whenever a port is opened and put at the start of the port error
	 * messages. It is static, so every connection shares the same value.
	 */
	public static String ownerName = "WP25SerialImpl";

	protected EcrReportDispatcher reportHandler;
	public MessageCallback listener;
	protected int ecrId = 0;
	public EcrConfig config;
	/**
	 * Set once in the constructor and only read back through getCorrectionMaxValue().
	 */
	private double correctionMaxValue;

	public final void setReportHandler(EcrReportDispatcher reportHandler) {
		this.reportHandler = reportHandler;
	}

	public AbstractEcrConnection(EcrConfig config, EcrReportDispatcher reportHandler, int ecrId, double correctionMaxValue) {
		this.ecrId = ecrId;
		this.reportHandler = reportHandler;
		this.config = config;
		reportXmlExternalFolderRoot = this.config.getReportXmlExternalFolderRoot();
		this.notifier = new LogDispatcher();
		this.autoZReport = this.config.iszReportAutomatic();
		copyReceipts = this.config.isCopieAtCuiAutomatic();
		this.correctionMaxValue = correctionMaxValue;

		// The speed mapping is a comma-separated list of pairs, and each pair is split at '=' into
		// a key and a value. For example, "9600=1,19200=2" gives two entries: 9600 maps to 1 and
		// 19200 maps to 2.
		speedCodeMap = new Hashtable<String, String>();
		String speedMapping;
		if ((speedMapping = config.getSpeedMapping()) != null) {
			Vector<String> pairs = CommonUtils.split(speedMapping, ',');
			for (String pair : pairs) {
				Vector keyValue;
				String key = (String) (keyValue = CommonUtils.split(pair, '=')).get(0);
				String value = (String) keyValue.get(1);
				speedCodeMap.put(key, value);
			}
		}
		// The queue name gets a "_" + ecrId suffix only when ecrId is above zero. So ecrId 0 uses
		// the bare name, while ecrId 2 uses "..._product_list_2", which keeps the queues of
		// several printers apart.
		this.receiptQueue = new ReceiptQueue("_datecs_gen4_persistent_product_list" + (ecrId > 0 ? "_" + ecrId : ""));
		receiptQueue.cleanupSpecificBons(new BonFilter());
		new ReceiptQueue("_datecs_gen4_persistent_feedback_list" + (ecrId > 0 ? "_" + ecrId : ""));
		// The handler keeps this object and reads its reportHandler, ecrId, config and
		// currentReceipt each time a callback arrives.
		userInterface = new EcrCallbackHandler(this);
	}

	@Override
	public boolean connect() {
		// Any library value other than PURE_JAVA or RXTX makes connect() return false, and that
		// includes DUDE. SocketEcrConnection overrides this method entirely.
		switch (config.getLibrary()) {
		case PURE_JAVA:
			return connectPureJava(config);
		case RXTX:
			return connectRxtx(config);
		default:
			return false;
		}
	}

	private boolean connectRxtx(EcrConfig config) {
		String portName = config.getName();
		try {
			// On a reconnect, the earlier port is closed and three seconds pass before the search
			// starts again. Errors from close() are ignored, so a failing close does not stop the
			// reconnect.
			if (serialPort != null) {
				try {
					serialPort.close();
				} catch (Exception e) {
					// ignored
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// ignored
				}
			}
			serialPort = null;
			boolean found = false;
			CommPortIdentifier portId = null;
			Enumeration portList;
			// Scans every listed port for a name that matches without regard to case, so "com3"
			// finds COM3. If nothing matches, getPortIdentifier is tried with the exact name, and
			// its failure is shown to the user.
			for (portList = CommPortIdentifier.getPortIdentifiers(); portList.hasMoreElements(); ) {
				portId = (CommPortIdentifier) portList.nextElement();
				if (portId.getName().equalsIgnoreCase(portName)) {
					AppLogger.info(this, "Found port: " + portName);
					AppLogger.info(this, "ECRID : " + ecrId + " port : name " + portId.getName() + " owner " + portId
							.getCurrentOwner() + " portType " + portId.getPortType() + " owned " + portId
							.isCurrentlyOwned());
					found = true;
					break;
				}
			}
			if (!found) {
				try {
					portId = CommPortIdentifier.getPortIdentifier(portName);
				} catch (NoSuchPortException nspe) {
					AppLogger.error(this, nspe);
					reportHandler.showMessage(ownerName + ": port incorect : \"" + portName + "\". Corectati si APOI apasati OK !!");
					return false;
				}
			}
			// Waits up to 10000 ms for another owner to release the port; if it is still held
			// after that, PortInUseException is thrown.
			serialPort = (SerialPort) portId.open(ownerName, 10000);
			Integer flowControl;
			if ((flowControl = config.getFlowControl()) != null) {
				serialPort.setFlowControlMode(flowControl);
			}
			int flowControlType = serialPort.getFlowControlMode();
			userInterface.showMessage("FLOW CONTROL TYPE : " + flowControlType);
			// Only the speed comes from the config. The line is fixed at 8 data bits, 1 stop bit
			// and no parity.
			serialPort.setSerialPortParams(config.getSpeed(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setRTS(config.isRts());
			serialPort.setInputBufferSize(10);
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();
			String msg = "RXTX forceDTR : " + config.isForceDtr() + " : RecvTimeout " + serialPort
					.getReceiveTimeout() + " FLOW " + serialPort.getFlowControlMode() + " baudrate " + serialPort
					.getBaudRate() + " databits " + serialPort.getDataBits() + " parity " + serialPort
					.getParity() + " RTS " + serialPort.isRTS() + " CTS " + serialPort.isCTS() + " CD " + serialPort
					.isCD() + " DSR " + serialPort.isDSR() + " DTR " + serialPort.isDTR() + " RI " + serialPort
					.isRI() + " QueueInSize : " + serialPort.getInputBufferSize() + " QueueOutSize : " + serialPort
					.getOutputBufferSize();
			System.out.println(msg);
			AppLogger.log(this, msg);
			return true;
		} catch (PortInUseException piue) {
			AppLogger.error(this, piue);
			reportHandler
					.showMessage(ownerName + ": port ocupat : \"" + portName + "\" .<br> Verificati ce aplicatii folosesc portul, SAU incercati mai tarziu, SAU restart");
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (UnsupportedCommOperationException ucoe) {
			AppLogger.error(this, ucoe);
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (IOException ioe) {
			AppLogger.error(this, ioe);
			if (serialPort != null) {
				serialPort.close();
			}
		}
		return false;
	}

	private boolean connectPureJava(EcrConfig config) {
		String portName = config.getName();
		// A port is matched both by its full name and by the name with "/dev/" removed, so
		// "/dev/ttyUSB0" also matches a port listed as "ttyUSB0".
		String shortName = portName.replace("/dev/", "");
		try {
			if (pureJavaPort != null) {
				pureJavaPort.close();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// ignored
				}
			}
			pureJavaPort = null;
			boolean found = false;
			purejavacomm.CommPortIdentifier portId = null;
			Enumeration portList;
			for (portList = purejavacomm.CommPortIdentifier.getPortIdentifiers(); portList.hasMoreElements(); ) {
				portId = (purejavacomm.CommPortIdentifier) portList.nextElement();
				String currentName;
				if ((currentName = portId.getName()).equalsIgnoreCase(portName) || currentName.equalsIgnoreCase(shortName)) {
					AppLogger.info(this, "Found port: " + portName);
					AppLogger.info(this, "ECRID : " + ecrId + " port : name " + portId.getName() + " owner " + portId
							.getCurrentOwner() + " portType " + portId.getPortType() + " owned " + portId
							.isCurrentlyOwned());
					found = true;
					break;
				}
			}
			if (!found) {
				try {
					portId = purejavacomm.CommPortIdentifier.getPortIdentifier(portName);
				} catch (purejavacomm.NoSuchPortException nspe) {
					AppLogger.error(this, nspe);
					reportHandler.showMessage(ownerName + ": port incorect : \"" + portName + "\". Corectati si APOI apasati OK !!");
					return false;
				}
			}
			// SerialParams is validated and normalized before the port is opened. Its speed, data
			// bits and stop bits are then used for the port settings, and parity is always none.
			SerialParams sp;
			(sp = new SerialParams()).portName = portName;
			sp.speed = config.getSpeed();
			sp.validate();
			sp.normalize();
			pureJavaPort = (purejavacomm.SerialPort) portId.open(ownerName, 10000);
			pureJavaPort.setSerialPortParams(sp.speed, sp.getDataBits(), sp.getStopBits(), purejavacomm.SerialPort.PARITY_NONE);
			input = pureJavaPort.getInputStream();
			output = pureJavaPort.getOutputStream();
			return true;
		} catch (purejavacomm.PortInUseException piue) {
			piue.printStackTrace();
			reportHandler.showMessage(
					ownerName + " ECRID : " + ecrId + " : port ocupat : \"" + portName + "\" .<br> Verificati ce aplicatii folosesc portul, SAU incercati mai tarziu, SAU restart");
			if (pureJavaPort != null) {
				pureJavaPort.close();
			}
		} catch (purejavacomm.UnsupportedCommOperationException ucoe) {
			AppLogger.error(this, ucoe);
			if (pureJavaPort != null) {
				pureJavaPort.close();
			}
		} catch (IOException ioe) {
			AppLogger.error(this, ioe);
			if (pureJavaPort != null) {
				pureJavaPort.close();
			}
		}
		return false;
	}

	@Override
	public final boolean authorize(String fiscalCode, String serialNumber) {
		if (listener != null) {
			listener.handle(serialNumber, fiscalCode);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getDeviceName() {
		return getClass().getName() + " ECRID : " + ecrId;
	}

	@Override
	public final double getCorrectionMaxValue() {
		return correctionMaxValue;
	}

	@Override
	public final void checkModel(String model) {
		if (model.contains("FP-") && config.getLibrary() != SerialBackend.DUDE) {
			executor.submit(new IncompatibleLibraryTask(this, model));
		}
	}

}
