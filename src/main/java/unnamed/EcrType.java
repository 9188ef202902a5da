/*
 * Describes each supported fiscal register model as an enum constant holding its driver class
 * name, department limit, report and pricing capabilities, Windows serial library type, speed,
 * card payment type and a discount setting. The constructor stores these per constant. The static
 * block runs only after every constant exists, and it builds two shared tables: payment types by
 * code for every constant, and setup text for some of them. getPayments reads the first table
 * using this constant; the second is public and is read directly by key.
 */
package unnamed;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public enum EcrType {
	/**
	 * Twelve 2018 models share one configuration: 99 departments, X and Z reports, RxTx at 115200
	 * baud and WP50_CARD_SI_AVANS_NUMERAR as card payment. Negative prices, XML and periodic
	 * reports, date setting from the PC and receipt copies are all enabled, and
	 * total-if-paid-in-full is disabled.
	 */
	Datecs_NOI_2018_DP_05("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_DP_150("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_DP_25("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_DP_35("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_WP_50("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_WP_500("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_FP_650("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_FP_700("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_FP_800("datecsgen4.Generic", 99,true,true,SerialLibType.RxTx,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	/**
	 * The three DUDE variants differ from the constants above only in driver class and in using
	 * the DuDe serial library type.
	 */
	Datecs_NOI_2018_FP_650_DUDE("datecsgen4.Dude", 99,true,true,SerialLibType.DuDe,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_FP_700_DUDE("datecsgen4.Dude", 99,true,true,SerialLibType.DuDe,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	Datecs_NOI_2018_FP_800_DUDE("datecsgen4.Dude", 99,true,true,SerialLibType.DuDe,115200,PaymentType.WP50_CARD_SI_AVANS_NUMERAR,false, true, true, true, true, true, UiStyle.STYLE_2018),
	
	/**
	 * Older models use the datecs.NewMP55 driver at 9600 baud with no XML reports, periodic
	 * reports or PC date setting. Plain MP55 alone lacks X and Z reports and negative prices and
	 * uses RxTx_ForceDTR, while the other three use PureJava with MP55B_CARD.
	 */
	Datecs_MP55("datecs.NewMP55", 9, false, false, SerialLibType.RxTx_ForceDTR, 9600, PaymentType.MP55_CARD, true, false, false, false, false, true, UiStyle.OLD_STYLE),
	Datecs_DP50_D("datecs.NewMP55", 4, true, true, SerialLibType.PureJava, 9600, PaymentType.MP55B_CARD, true, true, false, false, false, true, UiStyle.OLD_STYLE),
	Datecs_MP55_L_LD("datecs.NewMP55", 9, true, true, SerialLibType.PureJava, 9600, PaymentType.MP55B_CARD, true, true, false, false, false, true, UiStyle.OLD_STYLE),
	Datecs_MP55_B("datecs.NewMP55", 4, true, true, SerialLibType.PureJava, 9600, PaymentType.MP55B_CARD, true, true, false, false, false, true, UiStyle.OLD_STYLE),
	
	/**
	 * Third-generation models share the datecsgen3.Generic driver, 9 departments, PureJava at
	 * 38400 baud and DP25_CARD_NATIVE, with negative prices allowed but no XML reports, periodic
	 * reports or PC date setting.
	 */
	Datecs_DP25("datecsgen3.Generic", 9, true, true, SerialLibType.PureJava, 38400, PaymentType.DP25_CARD_NATIVE, false, true, false, false, false, true, UiStyle.NEW_STYLE),
	Datecs_DP45("datecsgen3.Generic", 9, true, true, SerialLibType.PureJava, 38400, PaymentType.DP25_CARD_NATIVE, false, true, false, false, false, true, UiStyle.NEW_STYLE),
	Datecs_DP05("datecsgen3.Generic", 9, true, true, SerialLibType.PureJava, 38400, PaymentType.DP25_CARD_NATIVE, false, true, false, false, false, true, UiStyle.NEW_STYLE),
	Datecs_MP55KL("datecsgen3.Generic", 9, true, true, SerialLibType.PureJava, 38400, PaymentType.DP25_CARD_NATIVE, false, true, false, false, false, true, UiStyle.NEW_STYLE),;

	private String driverClass;
	private int maxDepartments;
	private int preferredSpeed;

	private boolean supportsX;
	private boolean supportsZ;
	private boolean permitTotalIfPaidInFull;
	private boolean allowNegativePrice;
	private boolean supportsXmlReports;
	private boolean supportsPeriodicReports;
	private SerialLibType preferedSerialLibraryTypeWindows;
	private PaymentType tipPlataCardEnum;
	private boolean canSetDateFromPc;
	private boolean supportsCopieBon;
	/**
	 * Receives the last constructor argument, which each constant passes as a UiStyle constant
	 * (STYLE_2018, OLD_STYLE or NEW_STYLE), so those constants must be int-compatible.
	 */
	private int discountAlgorithm;
	/**
	 * Synchronized wrapper around an insertion-ordered map from each constant to its payment
	 * table. Several constants point at the same table object, so a change made through one
	 * constant's map shows up for its whole group.
	 */
	private static Map<EcrType, Map<Character, PaymentType>> paymentTypes = Collections
			.synchronizedMap(new LinkedHashMap<EcrType, Map<Character, PaymentType>>());

	/**
	 * Public, synchronized and insertion-ordered; only the seven types filled in the static block
	 * have text, so get returns null for the other thirteen constants.
	 */
	public static Map<EcrType, String> instructionsPerEcrType = Collections
			.synchronizedMap(new LinkedHashMap<EcrType, String>());

	static {

		// Each payment table is a raw Hashtable keyed by the PaymentType code, and getPayments
		// returns it typed as Map<Character, PaymentType>; if two added types share a code, the
		// later put replaces the earlier one.
		Hashtable mp55Payments = new Hashtable();
		mp55Payments.put(PaymentType.MP55_CASH.getCode(), PaymentType.MP55_CASH);
		mp55Payments.put(PaymentType.MP55_CARD.getCode(), PaymentType.MP55_CARD);
		mp55Payments.put(PaymentType.MP55_TICKET.getCode(), PaymentType.MP55_TICKET);
		mp55Payments.put(PaymentType.MP55_CEC.getCode(), PaymentType.MP55_CEC);

		paymentTypes.put(Datecs_MP55, mp55Payments);

		Hashtable mp55bPayments = new Hashtable();
		mp55bPayments.put(PaymentType.MP55B_CASH.getCode(), PaymentType.MP55B_CASH);
		mp55bPayments.put(PaymentType.MP55B_CARD.getCode(), PaymentType.MP55B_CARD);
		mp55bPayments.put(PaymentType.MP55B_TICKET.getCode(), PaymentType.MP55B_TICKET);
		// The MP55B group's table also takes MP55_TICKET, which keeps a separate entry only if its
		// code differs from MP55B_TICKET's.
		mp55bPayments.put(PaymentType.MP55_TICKET.getCode(), PaymentType.MP55_TICKET);

		paymentTypes.put(Datecs_DP50_D, mp55bPayments);
		paymentTypes.put(Datecs_MP55_L_LD, mp55bPayments);
		paymentTypes.put(Datecs_MP55_B, mp55bPayments);

		Hashtable dp25Payments = new Hashtable();
		dp25Payments.put(PaymentType.DP25_CASH.getCode(), PaymentType.DP25_CASH);
		dp25Payments.put(PaymentType.DP25_CARD.getCode(), PaymentType.DP25_CARD);
		dp25Payments.put(PaymentType.DP25_CEC.getCode(), PaymentType.DP25_CEC);
		dp25Payments.put(PaymentType.DP25_CREDIT.getCode(), PaymentType.DP25_CREDIT);
		dp25Payments.put(PaymentType.DP25_TICHET.getCode(), PaymentType.DP25_TICHET);
		dp25Payments.put(PaymentType.DP25_CUPON.getCode(), PaymentType.DP25_CUPON);

		paymentTypes.put(Datecs_DP25, dp25Payments);
		paymentTypes.put(Datecs_DP45, dp25Payments);
		paymentTypes.put(Datecs_DP05, dp25Payments);
		paymentTypes.put(Datecs_MP55KL, dp25Payments);

		// The 2018 table holds ten entries when all codes differ, and all twelve 2018 constants,
		// DUDE variants included, share this one object.
		Hashtable wp50Payments = new Hashtable();
		wp50Payments.put(PaymentType.WP50_CASH.getCode(), PaymentType.WP50_CASH);
		wp50Payments.put(PaymentType.WP50_CARD.getCode(), PaymentType.WP50_CARD);
		wp50Payments.put(PaymentType.WP50_CREDIT.getCode(), PaymentType.WP50_CREDIT);
		wp50Payments.put(PaymentType.WP50_TICHET_MASA.getCode(), PaymentType.WP50_TICHET_MASA);
		wp50Payments.put(PaymentType.WP50_TICHET_VALORIC.getCode(), PaymentType.WP50_TICHET_VALORIC);
		wp50Payments.put(PaymentType.WP50_VOUCHER.getCode(), PaymentType.WP50_VOUCHER);
		wp50Payments.put(PaymentType.WP50_PLATA_MODERNA.getCode(), PaymentType.WP50_PLATA_MODERNA);
		wp50Payments.put(PaymentType.WP50_CARD_SI_AVANS_NUMERAR.getCode(), PaymentType.WP50_CARD_SI_AVANS_NUMERAR);
		wp50Payments.put(PaymentType.WP50_ALTA.getCode(), PaymentType.WP50_ALTA);
		wp50Payments.put(PaymentType.WP50_VALUTA.getCode(), PaymentType.WP50_VALUTA);

		paymentTypes.put(Datecs_NOI_2018_DP_05, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_DP_25, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_DP_35, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_DP_150, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_WP_50, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_WP_500, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_FP_650, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_FP_700, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_FP_800, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_FP_650_DUDE, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_FP_700_DUDE, wp50Payments);
		paymentTypes.put(Datecs_NOI_2018_FP_800_DUDE, wp50Payments);
		

		// Text is set for DP_25, the three DUDE variants and the three non-DUDE FP printers, and
		// iteration follows this insertion order.
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_DP_25, "ATENTIE !! Se recomanda setarea comunicatiei PC pe COM2 , IN CASA DE MARCAT !!!!");
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_FP_800_DUDE, "Este necesara instalarea DUDE (versiunea avizata este 1.0.0.0) !");
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_FP_700_DUDE, "Este necesara instalarea DUDE (versiunea avizata este 1.0.0.0) !");
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_FP_650_DUDE, "Este necesara instalarea DUDE (versiunea avizata este 1.0.0.1) !");
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_FP_650, "ATENTIE !! Pentru imprimante fiscale exista aviz doar prin DUDE momentan ! Folositi varianta cu DUDE ! ");
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_FP_700, "ATENTIE !! Pentru imprimante fiscale exista aviz doar prin DUDE momentan ! Folositi varianta cu DUDE ! ");
		instructionsPerEcrType.put(EcrType.Datecs_NOI_2018_FP_800, "ATENTIE !! Pentru imprimante fiscale exista aviz doar prin DUDE momentan ! Folositi varianta cu DUDE ! ");
	}

	/**
	 * Arguments map to fields by position, so each constant row must list them in exactly this
	 * order; swapping two adjacent booleans still compiles but changes a capability.
	 */
	private EcrType(String driverClass, int maxDepartments, boolean supportsX, boolean supportsZ, SerialLibType preferedSerialLibraryTypeWindows, int preferredSpeed, PaymentType tipPlataCardEnum, boolean permitTotalIfPaidInFull, boolean allowNegativePrice, boolean supportsXmlReports, boolean supportsPeriodicReports, boolean canSetDateFromPc,
			boolean supportsCopieBon, int discountAlgorithm) {
		this.driverClass = driverClass;
		this.maxDepartments = maxDepartments;
		this.supportsX = supportsX;
		this.supportsZ = supportsZ;
		this.preferedSerialLibraryTypeWindows = preferedSerialLibraryTypeWindows;
		this.preferredSpeed = preferredSpeed;
		this.tipPlataCardEnum = tipPlataCardEnum;
		this.permitTotalIfPaidInFull = permitTotalIfPaidInFull;
		this.allowNegativePrice = allowNegativePrice;
		this.supportsXmlReports = supportsXmlReports;
		this.supportsPeriodicReports = supportsPeriodicReports;
		this.canSetDateFromPc = canSetDateFromPc;
		this.supportsCopieBon = supportsCopieBon;
		this.discountAlgorithm = discountAlgorithm;
	}

	public final String getDriverClass() {
		return this.driverClass;
	}

	public final int getMaxDepartments() {
		return this.maxDepartments;
	}

	public final boolean isSupportsX() {
		return this.supportsX;
	}

	public final boolean isSupportsZ() {
		return this.supportsZ;
	}

	public final boolean isSupportsXmlReports() {
		return this.supportsXmlReports;
	}

	public final boolean isSupportsPeriodicReports() {
		return this.supportsPeriodicReports;
	}
	
	public final SerialLibType getPreferedSerialLibraryTypeWindows() {
		return this.preferedSerialLibraryTypeWindows;
	}
	
	public final int getPreferredSpeed() {
		return this.preferredSpeed;
	}
	
	public final PaymentType getTipPlataCardEnum() {
		return this.tipPlataCardEnum;
	}

	/**
	 * Every constant is added in the static block, so the lookup returns non-null; the result is
	 * the shared group table held in paymentTypes.
	 */
	public final Map<Character, PaymentType> getPayments() {
		return paymentTypes.get(this);
	}

	public final boolean isPermitTotalIfPaidInFull() {
		return this.permitTotalIfPaidInFull;
	}

	public final boolean isAllowNegativePrice() {
		return this.allowNegativePrice;
	}

	public final boolean isCanSetDateFromPc() {
		return this.canSetDateFromPc;
	}

	public final boolean isSupportsCopieBon() {
		return this.supportsCopieBon;
	}

	public final int getDiscountAlgorithm() {
		return this.discountAlgorithm;
	}
}
