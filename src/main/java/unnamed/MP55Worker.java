package unnamed;

import java.util.Map;
import java.util.Vector;

/**
 * Worker of the NewMP55 handler (Datecs MP-55 family): the Datecs old protocol on a serial port,
 * through the EcrDriver transport. sendReceipt turns the lines of a command file into commands:
 * S sales (49), C corrections of the last sale, T payments (53) and P texts (54) make one fiscal
 * receipt (P lines alone a non-fiscal one: 38, 42, 39); I cash in/out (70), X and Z reports (69)
 * follow it as jobs of their own.
 */
public class MP55Worker extends EcrDriver {

	/** Device payment letters of the payment codes 0..5 (after remapping); any other code pays as 0. */
	private static final String PAYMENT_MODES = "PNCDIJ";

	public MessageCallback callback;
	private final int priceDigits;
	private final int paymentDigits;
	private final int loadDigits;
	private final EcrConfig config;

	public MP55Worker(EcrProtocol protocol, EcrConfig config, int priceDigits, int paymentDigits, int loadDigits, int nrLogic,
			boolean processCrcErrors) {
		super(config.getName(), config.getSpeed(), protocol, 0);
		this.priceDigits = priceDigits;
		this.paymentDigits = paymentDigits;
		this.loadDigits = loadDigits;
		this.config = config;
	}

	/**
	 * The device is identified right after each connect, to the listener NewMP55 set. The port
	 * gets the RTS line and, when set, the flow control of the settings.
	 */
	@Override
	protected boolean connect() {
		serialNumberReadInterface = callback;
		if (!super.connect()) {
			return false;
		}
		try {
			if (config.getFlowControl() != null) {
				serialPort.setFlowControlMode(config.getFlowControl());
			}
			serialPort.setRTS(config.isRts());
		} catch (Exception e) {
			AppLogger.error(this, e);
		}
		return true;
	}

	public final void sendReceipt(String text, String bonId, Map<Integer, Integer> payRemap) {
		Vector<FiscalCommand2> receipt = new Vector<FiscalCommand2>();
		Vector<ReceiptJob> jobs = new Vector<ReceiptJob>();
		SaleItemCommand last = null;
		// receipt total, the last sale's value and what is paid: a payment without amount pays the rest
		double total = 0, lastValue = 0, paid = 0;
		for (String line : ReceiptFileReader.readLines(text)) {
			// fields after the first ';', an empty one given as "_"
			Vector<String> f = CommonUtils.splitWithReplacement(line.substring(line.indexOf(';') + 1), ';', '_');
			switch (line.isEmpty() ? ' ' : line.charAt(0)) {
			case 'S':
				// name;price;quantity;department;group;VAT position (1 = A)
				last = new SaleItemCommand(f.get(0), null, (char) ('A' + Integer.parseInt(f.get(5)) - 1), amount(f.get(1), priceDigits),
						MathUtils.round(CommonUtils.parseDouble(f.get(2)), 3), null);
				receipt.add(last);
				lastValue = MathUtils.round(last.getPrice() * last.getQuantity(), 2);
				total = MathUtils.round(total + lastValue, 2);
				break;
			case 'C': {
				// type;value: 1 discount %, 0 markup %, 2 markup value, 3 discount value
				int type = Integer.parseInt(f.get(0));
				double value = MathUtils.round(CommonUtils.parseDouble(f.get(1)), 2) * (type == 1 || type == 3 ? -1 : 1);
				if (type < 2) {
					last.setReducerePercent(value);
					value = MathUtils.round(lastValue * value / 100, 2);
				} else {
					last.setReducereAbs(value);
				}
				total = MathUtils.round(total + value, 2);
				break;
			}
			case 'T': {
				// code;amount, no amount pays what is still due
				int code = Integer.parseInt(f.get(0));
				if (payRemap != null && payRemap.get(code) != null) {
					code = payRemap.get(code);
				}
				double amount = f.size() > 1 && !f.get(1).equals("_") ? amount(f.get(1), paymentDigits) : MathUtils.round(total - paid, 2);
				paid += amount;
				receipt.add(new PaymentCommand(null, null, code >= 0 && code < PAYMENT_MODES.length() ? PAYMENT_MODES.charAt(code) : 'P', amount));
				break;
			}
			case 'P':
				receipt.add(new TextCommand(f.get(0)));
				break;
			case 'I':
				// 0 cash in, 1 cash out
				jobs.add(amountCommand(amount(f.get(1), loadDigits) * (f.get(0).equals("1") ? -1 : 1)));
				break;
			case 'X':
				jobs.add(xReport());
				break;
			case 'Z':
				jobs.add(zReport());
				break;
			default:
				break;
			}
		}
		if (!receipt.isEmpty()) {
			print(receipt, bonId);
		}
		for (ReceiptJob job : jobs) {
			send(job);
		}
	}

	private static double amount(String value, int digits) {
		return MathUtils.round(CommonUtils.parseDouble(digits > 0 ? CommonUtils.insertDecimalPoint(value, digits) : value), 2);
	}
}
