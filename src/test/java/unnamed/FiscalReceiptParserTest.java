/*
 * Runs short receipt command texts through FiscalReceiptParser.processReceipt, always with the
 * same device setup, and compares the exact list of messages that come back. Each test builds its
 * receipt lines from the S, T and C prefixes followed by semicolon-separated fields. check turns
 * the per-line and receipt-wide message maps into comparable strings. In correction mode the
 * parser writes the absorbed difference into the overpaid or underpaid holder, and a test reads
 * that holder right after the call. In these tests payment code 0 may give change and code 1 may
 * not.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The prevalidation rules of a command file, as the datecsgen4 driver calls them: VAT positions 1
 * (19 %) and 3 (5 %) enabled, 2 (9 %) disabled.
 */
class FiscalReceiptParserTest {

	/**
	 * Record prefixes for a sale, a payment and a correction line; each test appends the remaining
	 * fields and the closing ";\n" itself.
	 */
	private static final String S = "S,1,______,_,__;";
	private static final String T = "T,1,______,_,__;";
	private static final String C = "C,1,______,_,__;";

	/**
	 * Instance fields reused by every call within one test, so each assertion reads a holder
	 * straight after the call it checks.
	 */
	private final DoubleHolder overpaid = new DoubleHolder();
	private final DoubleHolder underpaid = new DoubleHolder();

	/** The messages as "line LEVEL ERROR", line 0 for the receipt as a whole. */
	private List<String> check(String lines, Map<Integer, Integer> payments, Map<String, String> vatAliases, boolean correction) {
		// Zero forced digits leave amounts as written, so "2.50" stays two and a half.
		return check(lines, payments, vatAliases, correction, 0);
	}

	/** The same with the price and payment digits forced (priceForcedDigits, paymentForcedDigits). */
	private List<String> check(String lines, Map<Integer, Integer> payments, Map<String, String> vatAliases, boolean correction, int forcedDigits) {
		Vector<Map<MessageLevel, ReceiptError>> global = new Vector<Map<MessageLevel, ReceiptError>>();
		// The rate map gives VAT positions 1, 2 and 3 for 19, 9 and 5 %, and the enabled map turns
		// position 2 off. The last argument, 0.05, is the margin that the correction test probes:
		// 0.03 short and 0.04 over are corrected, 0.10 short is not.
		Map<Integer, Vector<Map<MessageLevel, ReceiptError>>> byLine = FiscalReceiptParser.processReceipt(lines,
				EcrType.Datecs_NOI_2018_WP_50, correction, global, forcedDigits, forcedDigits, 1, payments, EcrType.Datecs_NOI_2018_WP_50.getDiscountAlgorithm(),
				Map.of(19.0, 1, 9.0, 2, 5.0, 3), vatAliases, false, Map.of(1, true, 2, false, 3, true), overpaid, underpaid, 0.05);
		List<String> messages = new ArrayList<String>();
		byLine.forEach((line, list) -> list.forEach(m -> m.forEach((level, error) -> messages.add(line + " " + level + " " + error))));
		global.forEach(m -> m.forEach((level, error) -> messages.add("0 " + level + " " + error)));
		return messages;
	}

	@Test
	void discountsChangeTheTotalThatPaymentsMustCover() {
		// Worked total: 3 x 5.00 = 15.00, less 10 %, gives 13.50, and 4.00 less 0.50 gives 3.50,
		// so the receipt comes to 17.00.
		String sales = S + "Ciocolata;5.00;3;1;1;1;\n" + C + "1;10;\n" + S + "Suc;4.00;1;1;1;3;\n" + C + "3;0.50;\n";

		assertEquals(List.of(), check(sales + T + "1;17.00;\n", null, Map.of(), false));
		// 0.10 too much on code 1 cannot be returned as change, and 0.10 too little in cash leaves
		// the total uncovered.
		assertEquals(List.of("0 ERROR PLATA_MAI_MARE_DECAT_TOTALUL_SI_NU_POT_DA_REST"), check(sales + T + "1;17.10;\n", null, Map.of(), false));
		assertEquals(List.of("0 ERROR TOTALUL_NU_ACOPERA_PRODUSELE"), check(sales + T + "0;16.90;\n", null, Map.of(), false));
	}

	@Test
	void cashGivesChangeAndAPaymentWithoutAmountPaysTheRest() {
		String sale = S + "Paine;2.50;2;1;1;1;\n";

		assertEquals(List.of(), check(sale + T + "0;10.00;\n", null, Map.of(), false));
		// Code 1 pays 2.00 of the 5.00, and the cash line without an amount then covers the
		// remaining 3.00.
		assertEquals(List.of(), check(sale + T + "1;2.00;\n" + T + "0;;\n", null, Map.of(), false));
	}

	@Test
	void shortOrOverPaymentWithinTheLimitIsCorrectedInCorrectionMode() {
		String sale = S + "Paine;2.50;2;1;1;1;\n";

		// Against the 5.00 total, 4.97 is 0.03 short and 5.04 is 0.04 over; both are within the
		// margin, so each gives only a warning.
		assertEquals(List.of("0 WARNING TOTALUL_NU_ACOPERA_PRODUSELE_AM_FACUT_CORECTIE"), check(sale + T + "1;4.97;\n", null, Map.of(), true));
		assertEquals(0.03, underpaid.value, 0.001);
		assertEquals(List.of("0 WARNING PLATA_MAI_MARE_DECAT_TOTALUL_AM_FACUT_CORECTIE"), check(sale + T + "1;5.04;\n", null, Map.of(), true));
		assertEquals(0.04, overpaid.value, 0.001);
		// 0.10 short is beyond the margin, and without correction mode even 0.03 short is an
		// error.
		assertEquals(List.of("0 ERROR TOTALUL_NU_ACOPERA_PRODUSELE"), check(sale + T + "1;4.90;\n", null, Map.of(), true));
		assertEquals(List.of("0 ERROR TOTALUL_NU_ACOPERA_PRODUSELE"), check(sale + T + "1;4.97;\n", null, Map.of(), false));
	}

	@Test
	void paymentCodesAndVatClassesAreRemapped() {
		String receipt = S + "Paine;2.50;2;1;1;7;\n" + T + "1;10.00;\n";

		assertEquals(List.of("1 ERROR COTA_TVA_DEZACTIVATA", "0 ERROR PLATA_MAI_MARE_DECAT_TOTALUL_SI_NU_POT_DA_REST"),
				check(receipt, null, Map.of(), false));
		// class 7 printed at 19 %, card paid as cash (which gives change)
		assertEquals(List.of(), check(receipt, Map.of(1, 0), Map.of("7", "19%"), false));
	}

	@Test
	void unprogrammedRatesAndMalformedPaymentCodesAreErrors() {
		assertEquals(List.of("1 ERROR COTA_TVA_NEPROGRAMATA"), check(S + "Paine;2.50;2;1;1;24%;\n" + T + "0;5.00;\n", null, Map.of(), false));
		assertEquals(List.of("2 ERROR SINTAXA_INCORECTA", "0 ERROR TOTALUL_NU_ACOPERA_PRODUSELE"),
				check(S + "Paine;2.50;2;1;1;1;\n" + T + "A;5.00;\n", null, Map.of(), false));
	}

	@Test
	void correctionBeforeAnySaleIsAnErrorOfItsLine() {
		// The C line comes first, so there is no sale for it to correct; the rest of the receipt
		// still balances and raises nothing.
		assertEquals(List.of("1 ERROR SINTAXA_INCORECTA"), check(C + "3;0.50;\n" + S + "Paine;2.50;2;1;1;1;\n" + T + "0;5.00;\n", null, Map.of(), false));
	}

	/**
	 * Without forced digits, 1250000 is read as written, and the payment with comma thousands
	 * groups must parse to exactly the same amount.
	 */
	@Test
	void amountsWithThousandsGroupsKeepTheirValue() {
		// a card payment can give no change, so a smaller or larger amount would be an error
		assertEquals(List.of(), check(S + "Televizor;1250000;1;1;1;1;\n" + T + "1;1,250,000;\n", null, Map.of(), false));
	}

	/**
	 * The sum is 2 x 2.50 = 5.00 plus 0.05, which is 5.05, written 505 with two forced digits.
	 */
	@Test
	void forcedDigitsTakeAPriceWithALeadingPoint() {
		// with two forced digits 250 is 2.50, and .5 is 0.05
		assertEquals(List.of(), check(S + "Paine;250;2;1;1;1;\n" + S + "Guma;.5;1;1;1;1;\n" + T + "0;505;\n", null, Map.of(), false, 2));
	}
}
