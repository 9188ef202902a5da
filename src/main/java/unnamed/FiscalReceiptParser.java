/*
 * Checks and evaluates receipt text in which each line starts with a letter code and a comma
 * header whose second field is a line number, followed by ';'-separated fields.
 * validateReceiptLines only tests lines against the static patterns and shows the rejected ones in
 * a dialog. processReceipt normalizes each line, verifies its header number, and replays sales,
 * corrections and payments through running totals held in its own locals; it returns errors keyed
 * by 1-based line and adds receipt-wide ones to a list the caller passes in. buildResponseText
 * turns that map and list into response lines marked Ok or Er. Lines matching a fiscal-code
 * pattern make isValidReceipt return true and make processReceipt flag the file with IGNORE_FILE.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FiscalReceiptParser {

	private static final Pattern totalDotPattern = Pattern
			.compile(
					"T,[0-9]*,[^;]*;[0-6];[0-9]{1,3}([.]{1}[0-9]{3}){1,}[.]?[0-9]{0,2};.*",
					Pattern.CASE_INSENSITIVE);

	/**
	 * A T line with type digit 0-6 whose amount groups thousands with commas, such as
	 * "T,1,x;1;1,234.56;". Only normalizeReceiptLine uses it, to rewrite that amount with a point.
	 */
	private static final Pattern totalCommaPattern = Pattern
			.compile(
					"T,[0-9]*,[^;]*;[0-6];[0-9]{1,3}([,]{1}[0-9]{3}){1,}[.]?[0-9]{0,};.*",
					Pattern.CASE_INSENSITIVE);

	/**
	 * A K line whose first field is at least two digits, optionally preceded by spaces or by "RO"
	 * with at most one space on either side, and followed only by spaces or semicolons, e.g.
	 * "K,1,x;RO 123456;". Matching ignores case, so "ro" passes as well.
	 */
	private static final Pattern taxIdPattern = Pattern.compile(
			"K,[0-9]*,[^;]*;" +
			"((RO|RO | RO| RO )?|[ ]*)?" +
			"[0-9]{2,}[ ;]*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * A V line with a code from 0 to 2; only processReceipt tests it.
	 */
	private static final Pattern voidLinePattern = Pattern.compile(
			"V,[0-9]*,[^;]*;[0-2];.*", Pattern.CASE_INSENSITIVE);

	/**
	 * An R line whose first field is 0-4 and second is 0 or 1, followed by two digit-only fields;
	 * the first digit is what separates it from zReportPeriodPattern.
	 */
	private static final Pattern zReportNumberPattern = Pattern.compile(
			"R,[0-9]*,[^;]*;[0-4];[0-1]{1};[0-9]*;[0-9]*;.*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * An R line whose first field is 5-9 and second is 0 or 1, followed by two fields in the form
	 * dd-dd-dd.
	 */
	private static final Pattern zReportPeriodPattern = Pattern.compile(
			"R,[0-9]*,[^;]*;[5-9];[0-1]{1};[0-9]{2}-[0-9]{2}-[0-9]{2};[0-9]{2}-[0-9]{2}-[0-9]{2};.*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Matches, anywhere in a line, a comma, any digits, a comma, exactly six digits and a comma,
	 * such as ",1,123456,". buildResponseText writes lines shaped "S,1,<operator>,<n>,", so its
	 * output matches when the operator is six digits.
	 */
	private static final Pattern fiscalCodePattern = Pattern.compile(
			".*,[0-9]*,[0-9]{6},.*", Pattern.CASE_INSENSITIVE);

	/**
	 * Same shape as fiscalCodePattern, with "DB" and ten digits in place of the six digits.
	 */
	private static final Pattern fiscalCodeDbPattern = Pattern.compile(
			".*,[0-9]*,DB[0-9]{10},.*", Pattern.CASE_INSENSITIVE);

	/**
	 * S line fields after the header: non-empty text, a price (up to 10 integer and 4 decimal
	 * digits, a bare ".5" allowed), a quantity (up to 5 decimals), two 1-2 digit numbers, then a
	 * tax class of digits with an optional point and '%'. For example
	 * "S,1,x;Bread;2.50;1.333;1;1;9%;". processReceipt reads these fields as tokens 1 to 6.
	 */
	private static final Pattern saleLinePattern = Pattern.compile(
			"S,[0-9]*,[^;]*;" +
					"[^;]{1,};" +
					"([0-9]{1,10}[.]?[0-9]{0,4}|[0-9]{0,10}[.]{1}" +
					"[0-9]{1,4});" +
					"([0-9]{1,10}[.]?[0-9]{0,5}|[0-9]{0,10}[.]{1}" +
					"[0-9]{1,5});" +
					"[0-9]{1,2};" +
					"[0-9]{1,2};" +
					"[0-9]*[.]*[0-9]*%*;.*", Pattern.CASE_INSENSITIVE);

	/**
	 * Same as saleLinePattern, but the price carries a leading '-'. processReceipt rejects such
	 * lines unless the register allows negative prices.
	 */
	private static final Pattern negativeSaleLinePattern = Pattern.compile(
			"S,[0-9]*,[^;]*;" +
					"[^;]{1,};" +
					"-([0-9]{1,10}[.]?[0-9]{0,4}|[0-9]{0,10}[.]{1}" +
					"[0-9]{1,4});" +
					"([0-9]{1,10}[.]?[0-9]{0,5}|[0-9]{0,10}[.]{1}" +
					"[0-9]{1,5});" +
					"[0-9]{1,2};" +
					"[0-9]{1,2};" +
					"[0-9]*[.]*[0-9]*%*;.*", Pattern.CASE_INSENSITIVE);

	/**
	 * Same as saleLinePattern, with a '-' before the quantity field instead of the price.
	 */
	private static final Pattern saleLineNegPricePattern = Pattern.compile(
			"S,[0-9]*,[^;]*;" +
					"[^;]{1,};" +
					"([0-9]{1,10}[.]?[0-9]{0,4}|[0-9]{0,10}[.]{1}[0-9]" +
					"{1,4});-([0-9]{1,10}[.]?[0-9]{0,5}|[0-9]{0,10}" +
					"[.]{1}[0-9]{1,5});" +
					"[0-9]{1,2};" +
					"[0-9]{1,2};" +
					"[0-9]*[.]*[0-9]*%*;.*", Pattern.CASE_INSENSITIVE);

	/**
	 * A T line with payment type 4. When afterCashSale is set, processReceipt does not treat it as
	 * a payment.
	 */
	private static final Pattern paymentType4Pattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[4];.*", Pattern.CASE_INSENSITIVE);

	/**
	 * An L line. In processReceipt it makes later C lines apply to the receipt total.
	 */
	private static final Pattern lineItemPattern = Pattern.compile(
			"L,[0-9]*,[^;]*;.*", Pattern.CASE_INSENSITIVE);

	/**
	 * A T line with type 8. When afterCashSale is set, processReceipt treats it as the end of the
	 * receipt.
	 */
	private static final Pattern specialTotalPattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[8];.*", Pattern.CASE_INSENSITIVE);

	/**
	 * A D line. processReceipt treats it as the end of the receipt, so every later non-empty line
	 * becomes an error.
	 */
	private static final Pattern departmentPattern = Pattern.compile(
			"D,[0-9]*,[^;]*;.*", Pattern.CASE_INSENSITIVE);

	/**
	 * A T line with nothing numeric after the header: one or more semicolons, then no digits or
	 * points, e.g. "T,1,x;".
	 */
	private static final Pattern paymentLinePattern = Pattern.compile(
			"T,[0-9]*,[^;]*[;]{1,}[^0-9.]*", Pattern.CASE_INSENSITIVE);

	/**
	 * A T line with a single type digit and no amount, e.g. "T,1,x;2;". processReceipt counts it
	 * as settling the rest.
	 */
	private static final Pattern paymentCodePattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[0-9][;]{1,}[^0-9.]*", Pattern.CASE_INSENSITIVE);

	/**
	 * Identical to paymentCodePattern; both are tried wherever either is used.
	 */
	private static final Pattern paymentCodeAltPattern = Pattern
			.compile(
					"T,[0-9]*,[^;]*;[0-9][;]{1,}[^0-9.]*",
					Pattern.CASE_INSENSITIVE);

	/**
	 * A T line with a type digit and a point-decimal amount (up to 10 integer and 4 decimal
	 * digits), after which only semicolons and non-numeric text may follow, e.g. "T,1,x;1;20.00;".
	 */
	private static final Pattern paymentAmountPattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[0-9];" +
			"([0-9]{1,10}[.]?[0-9]{0,4}|[0-9]{0,10}[.]{1}[0-9]{1,4})" +
			"[;]{1,}[^0-9.]*", Pattern.CASE_INSENSITIVE);

	/**
	 * Identical to paymentAmountPattern.
	 */
	private static final Pattern paymentAmountAltPattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[0-9];" +
			"([0-9]{1,10}[.]?[0-9]{0,4}|[0-9]{0,10}[.]{1}[0-9]{1,4})" +
			"[;]{1,}[^0-9.]*", Pattern.CASE_INSENSITIVE);

	/**
	 * Like paymentAmountPattern but with a comma as the decimal mark, e.g. "T,1,x;1;20,50;". It
	 * also matches "1,234" with nothing numeric after it, which normalizeReceiptLine then reads as
	 * 1.234.
	 */
	private static final Pattern paymentCommaPattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[0-9];" +
			"([0-9]{1,10}[,]?[0-9]{0,4}|[0-9]{0,10}[,]{1}[0-9]{1,4})" +
			"[;]{1,}[^0-9.]*", Pattern.CASE_INSENSITIVE);

	/**
	 * Identical to paymentCommaPattern.
	 */
	private static final Pattern paymentCommaAltPattern = Pattern.compile(
			"T,[0-9]*,[^;]*;[0-9];" +
			"([0-9]{1,10}[,]?[0-9]{0,4}|[0-9]{0,10}[,]{1}[0-9]{1,4})" +
			"[;]{1,}[^0-9.]*", Pattern.CASE_INSENSITIVE);

	/**
	 * A P line with at least two fields after the header.
	 */
	private static final Pattern operatorPattern = Pattern.compile(
			"P,[0-9]*,[^;]*;[^;]*;.*", Pattern.CASE_INSENSITIVE);

	private static final Pattern patternN = Pattern.compile("N.*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Z, X, A, H and F lines are accepted with any text after the letter.
	 */
	private static final Pattern cashierPattern = Pattern.compile("Z.*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern patternX = Pattern.compile("X.*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern patternA = Pattern.compile("A.*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern itemPattern = Pattern.compile(
			"I,[0-9]*,[^;]*;[0-1];[0-9]{1,}[.]?[0-9]{0,3};.*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * A C line with correction code 0-3 and a value of up to 10 integer digits; processReceipt
	 * maps the code to a DiscountType.
	 */
	private static final Pattern correctionPattern = Pattern.compile(
			"C,[0-9]*,[^;]*;[0-3];[0-9]{1,10}[.]?[0-9]*;.*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern patternH = Pattern.compile("H.*",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern patternF = Pattern.compile("F.*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * These are the line shapes validateReceiptLines accepts. The comma payment patterns,
	 * totalCommaPattern and the fiscal-code patterns are not listed.
	 */
	private static Pattern[] allLinePatterns = { saleLinePattern,
			paymentLinePattern, paymentCodePattern, paymentCodeAltPattern,
			paymentAmountPattern, paymentAmountAltPattern,
			paymentType4Pattern, lineItemPattern, correctionPattern,
			operatorPattern, cashierPattern, patternX, patternA,
			itemPattern, patternH, patternF, specialTotalPattern,
			departmentPattern, negativeSaleLinePattern,
			saleLineNegPricePattern, taxIdPattern };

	/**
	 * Builds an HTML text listing every line, each after "<br>", and wraps lines that match no
	 * entry of allLinePatterns in red font tags. Only when at least one line fails is the text
	 * framed with the heading and footer, shown as an error dialog on AppWindow.window, and false
	 * returned. An empty collection returns true and shows no dialog.
	 */
	public static boolean validateReceiptLines(Collection<String> lines) {
		StringBuilder str = new StringBuilder();
		boolean errLinesFound = false;
		for (String i : lines) {
			if (matchesAnyPattern(i)) {
				str.append("<br>").append(i);
			} else {
				errLinesFound = true;
				str.append("<br><font color=red>").append(i)
						.append("</font>");
			}

		}

		if (errLinesFound) {
			str.insert(0, "<html>Formatul bonului este incorrect:");
			str.append("<br><br><font size=4>Bonul este ignorat.</font></html>");

			Dialogs.showErrorMessage(AppWindow.window, str.toString(),
					MessageKind.ERROR);
			return false;
		}
		return true;
	}

	private static boolean matchesAnyPattern(String line) {
		// V and R lines are accepted by processReceipt but are not in the list, so
		// validateReceiptLines marks them red.
		for (int i = 0; i < allLinePatterns.length; i++) {
			Pattern p = allLinePatterns[i];
			Matcher m = p.matcher(line);
			// A line must match an entry in full, as Matcher.matches requires, and the first hit
			// ends the loop, so the order of entries does not change the result.
			if (m.matches()) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Returns true when either fiscal-code pattern matches; the DB form is tried first.
	 */
	private static boolean matchesFiscalCode(String line) {
		if (matchesPattern(fiscalCodeDbPattern, line)
				|| matchesPattern(fiscalCodePattern, line))
			return true;
		return false;
	}

	private static boolean matchesPattern(Pattern pat, String string) {
		Matcher mat = pat.matcher(string);
		if (mat.matches())
			return true;
		return false;
	}

	/**
	 * Decides whether a new payment line may follow what came before. A non-empty totalPlataList
	 * means the total was already reached or settled. A further payment is then accepted only if
	 * the register permits it; otherwise, in correction mode, it is accepted with a WARNING, and
	 * outside correction mode it gets an ERROR. With the list empty, paying less than the total is
	 * fine. Paying more, or exactly a positive total, is an error unless permitted; for example,
	 * paying 5.00 of 10.00 and then discounting the total by 6.00 makes the next payment see 5.00
	 * > 4.00. Returning false tells the caller to skip the line.
	 */
	private static boolean checkTotalConsistency(EcrType ecr,
			Vector<Map<MessageLevel, ReceiptError>> errorsList, double totalPlata,
			double total, Vector totalPlataList, boolean correctionMode) {
		if (totalPlataList.size() > 0) {
			if (!ecr.isPermitTotalIfPaidInFull()) {
				if (correctionMode) {
					errorsList
							.add(createMessageMap(
									MessageLevel.WARNING,
									ReceiptError.TOTAL_DEJA_ATINS_DAR_LINIE_TOTAL_INTEGRAL));
					return true;
				}
				errorsList
						.add(createMessageMap(
								MessageLevel.ERROR,
								ReceiptError.TOTAL_DEJA_ATINS_DAR_LINIE_TOTAL_INTEGRAL));
				return false;
			}
		} else if (totalPlata < total) {
		} else if (totalPlata > total) {
			if (!ecr.isPermitTotalIfPaidInFull()) {
				errorsList.add(createMessageMap(MessageLevel.ERROR, ReceiptError.SINTAXA_INCORECTA));
				return false;
			}
		} else if (total > 0) {
			if (!ecr.isPermitTotalIfPaidInFull()) {
				errorsList.add(createMessageMap(MessageLevel.ERROR, ReceiptError.SINTAXA_INCORECTA));
				return false;
			}

		}

		return true;
	}

	/**
	 * Each error entry is a one-key map from level to error, so callers scan its keys to find
	 * ERROR levels.
	 */
	private static Hashtable<MessageLevel, ReceiptError> createMessageMap(
			MessageLevel logLevel, ReceiptError error) {
		Hashtable<MessageLevel, ReceiptError> result = new java.util.Hashtable();
		result.put(logLevel, error);
		return result;
	}

	@SuppressWarnings("unchecked")
	public static String normalizeReceiptLine(String linie) {
		String result = linie.replace("\t", "");
		result = result.replace(";0:", ";");
		if (matchesPattern(paymentCommaAltPattern, result) || matchesPattern(paymentCommaPattern, result)) {
			Vector splited = CommonUtils.splitWithReplacement(result,
					';', '_');
			String valoarePlata = (String) splited.get(2);
			valoarePlata = valoarePlata.replace(",", ".");
			result = (String) splited.get(0) + ";" + (String) splited.get(1)
					+ ";" + valoarePlata + ";";
		} else if (matchesPattern(totalCommaPattern, result)) {
			Vector splited = CommonUtils.splitWithReplacement(result,
					';', '_');
			String valoarePlata = (String) splited.get(2);
			// The commas group thousands; the decimals are the digits after the point, if any.
			int decimals = valoarePlata.indexOf('.') < 0 ? 0 : valoarePlata.length() - valoarePlata.indexOf('.') - 1;
			valoarePlata = valoarePlata.replace(".", "");
			valoarePlata = valoarePlata.replace(",", "");

			// Worked example: "1,234.56" gives 2 decimals and "123456" after stripping, split into
			// "1234" and "56", so the result is "1234.56". With no point, as in "1,234,567",
			// decimals is 0 and the result is "1234567.", which Double.parseDouble still reads.
			String grup = valoarePlata.substring(0, valoarePlata.length() - decimals);
			String subgrup = valoarePlata.substring(valoarePlata.length() - decimals);

			valoarePlata = grup + "." + subgrup;
			result = (String) splited.get(0) + ";" + (String) splited.get(1)
					+ ";" + valoarePlata + ";";
		}

		return result;
	}

	/**
	 * Reads the file and returns true as soon as one line matches a fiscal-code pattern; a read
	 * failure is logged and gives false.
	 */
	public static boolean isValidReceipt(String absolutePath) {
		Vector bon = null;
		try {
			bon = ReceiptFileReader.readLines(FileUtils2
					.readFile(absolutePath));
		} catch (IOException ex) {
			AppLogger
					.logError(FiscalReceiptParser.class.getName(), ex);
			return false;
		}
		for (Object i : bon) {
			String linie = (String) i;
			if (matchesFiscalCode(linie)) {
				return true;

			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static Map<Integer, Vector<Map<MessageLevel, ReceiptError>>> processReceipt(
			String absolutePath, EcrType ecr, boolean correctionMode,
			Vector<Map<MessageLevel, ReceiptError>> globalErrorsList,
			int priceDecimals, int paymentDecimals, int lineNumberBase,
			Map<Integer, Integer> paymentCodeMaps, int discountFormula,
			Map<Double, Integer> taxValues, Map<String, String> altTaxValues,
			boolean afterCashSale, Map<Integer, Boolean> activePrograms,
			DoubleHolder overPaidAmount, DoubleHolder underpaidAmount,
			double correctionLimit) {
		// Holds a running sum per tax group, each kept rounded to 2 decimals; groups that end
		// negative are reported after the loop.
		Map<Integer, Double> taxGroups = new Hashtable();
		// Insertion order follows line order, and keys run 1 to n, as buildResponseText expects
		// when it looks lines up by position.
		Map<Integer, Vector<Map<MessageLevel, ReceiptError>>> errorsByLine = Collections.synchronizedMap(new LinkedHashMap<Integer, Vector<Map<MessageLevel, ReceiptError>>>());

		Vector bon = ReceiptFileReader.readLines(absolutePath);
		String linie;

		// Set by an L line, or by a type-4 T line when afterCashSale is set; after that, C lines
		// change the total instead of the last sale.
		boolean correctOnTotal = false;
		// Only the size of this list is used. A marker is added when paid amounts reach the total,
		// or when a payment line without an amount appears.
		Vector totalPlataList = new Vector();
		// Set by a D line, or by a type-8 T line when afterCashSale is set; every later non-empty
		// line becomes an error.
		boolean totalMet = false;
		double totalPlata = 0;
		double lastSaleAmount = 0;
		double total = 0;
		double noChangePaid = 0;
		int lastTaxGroup = -1;
		int receiptLineNumber = 0;
		for (Object i : bon) {
			linie = (String) i;
			receiptLineNumber++;
			Vector linieErori = new Vector();
			// The error vector is registered before any check, so every line, even an empty or
			// skipped one, has an entry at its position.
			errorsByLine.put(receiptLineNumber, linieErori);
			if (StringUtils.isNotEmpty(linie)) {
				String normalizedReceiptLine = normalizeReceiptLine(linie);
				if (!normalizedReceiptLine.equalsIgnoreCase(linie)) {
					linie = normalizedReceiptLine;
				}
				// Each such line adds one IGNORE_FILE entry to the global list and gets no
				// per-line error.
				if (matchesFiscalCode(linie)) {
					globalErrorsList.add(createMessageMap(MessageLevel.IGNORE_FILE,
							ReceiptError.RESPONSE_FILE));
					continue;
				}

				if (totalMet) {
					linieErori.add(createMessageMap(MessageLevel.ERROR,
							ReceiptError.SINTAXA_INCORECTA));
					continue;
				}

				Vector tokensHash;
				if ((tokensHash = CommonUtils.splitWithReplacement(linie,
						';', '\000')).size() > 0) {
					/*
					 * PC ID NR NR IN CASA DE MARCAT
					 */
					String lineHeader = (String) tokensHash.get(0);

					boolean isValid = false;
					Vector linieNr;

					// With lineNumberBase 1, "S,1,x;..." passes, while "S,2,x;..." or a header
					// without a second comma field gets NR_LOGIC_INCORECT and skips every later
					// check.
					if ((linieNr = CommonUtils.split(lineHeader, ','))
							.size() > 1) {
						String nrLinie = (String) linieNr.get(1);
						if (StringUtils.isInteger(nrLinie)) {
							Integer nrLinieInt = Integer.parseInt(nrLinie);
							if (nrLinieInt == lineNumberBase) {
								isValid = true;
							}
						}
					}

					if (!isValid) {
						linieErori.add(createMessageMap(MessageLevel.ERROR,
								ReceiptError.NR_LOGIC_INCORECT));
						continue;
					}
				}
				if (matchesPattern(saleLinePattern, linie)
						|| matchesPattern(negativeSaleLinePattern, linie)
						|| matchesPattern(saleLineNegPricePattern, linie)) {
					/*
					 * LINIE DE VANZARE
					 */
					if ((tokensHash = CommonUtils.splitWithReplacement(
							linie, ';', '\000')).size() < 6) {
						linieErori.add(createMessageMap(MessageLevel.ERROR,
								ReceiptError.SINTAXA_INCORECTA));
						continue;
					}

					// Tokens 1 to 6 are name, price, quantity, department, group and tax class.
					// The department (token 4) is checked against getMaxDepartments below.
					String lineCode = (String) tokensHash.get(1);
					String lineAmount = (String) tokensHash.get(2);
					if (priceDecimals > 0) {
						lineAmount = CommonUtils.insertDecimalPoint(
								lineAmount, priceDecimals);
					}

					String quantity = (String) tokensHash.get(3);
					String program = (String) tokensHash.get(4);
					String group = (String) tokensHash.get(5);
					String classNr = ((String) tokensHash.get(6)).trim();

					boolean isClassDecimal = false;
					boolean classValid;
					String altClass;
					// An alias from altTaxValues replaces the class text before the '%' test, so
					// an alias can turn a plain number into a percentage.
					if (StringUtils.isNotBlank(altClass = altTaxValues.get(classNr))) {
						classNr = altClass;
					}
					// A class with '%' is a rate, looked up in taxValues by its value rounded to 2
					// decimals; for example "9%" looks up 9.0. Without '%', the number itself is
					// the tax group.
					if (classNr.contains("%")) {
						classNr = classNr.replace("%", "").trim();
						isClassDecimal = true;
						classValid = StringUtils.isNumeric(classNr);
					} else {
						classValid = StringUtils.isInteger(classNr);
					}
					Integer taxGroup;
					if ((StringUtils.isNotEmpty(lineCode))
							&& (StringUtils.isNumeric(lineAmount))
							&& (StringUtils.isNumeric(quantity))
							&& (StringUtils.isInteger(program))
							&& (StringUtils.isInteger(group))
							&& (classValid)) {
						if (isClassDecimal) {
							if (taxValues == null || (taxGroup = (Integer) taxValues.get(MathUtils
									.round(Double.valueOf(Double
											.parseDouble(classNr)), 2))) == null) {
								linieErori
										.add(createMessageMap(MessageLevel.ERROR,
												ReceiptError.COTA_TVA_NEPROGRAMATA));
								continue;
							}

						} else if (activePrograms != null) {
							// An inactive or unknown group adds COTA_TVA_DEZACTIVATA, but the line
							// is not skipped, so its amount still enters the totals.
							int taxValue = Integer.parseInt(classNr);
							if (((Boolean) activePrograms.get(taxValue) == null)
									|| (!((Boolean) activePrograms.get(taxValue))
											.booleanValue())) {
								linieErori
										.add(createMessageMap(MessageLevel.ERROR,
												ReceiptError.COTA_TVA_DEZACTIVATA));
							}
							taxGroup = taxValue;
						} else {
							taxGroup = Integer.parseInt(classNr);
						}

						if (Integer.parseInt(program) > ecr.getMaxDepartments()) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.DEPARTAMENT_INCORECT));
							continue;
						}

						double amount = Double
								.parseDouble(lineAmount);

						amount = MathUtils.round(Double.valueOf(amount), 2)
								.doubleValue();

						// Only the sign of the price is tested here.
						if ((amount < 0.0D)
								&& (!ecr.isAllowNegativePrice())) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.FUNCTIE_RETUR_NESUPORTATA));
							continue;
						}

						double quantityDouble = Double
								.parseDouble(quantity);
						quantityDouble = MathUtils.round(
								Double.valueOf(quantityDouble), 3)
								.doubleValue();

						// Price is rounded to 2 decimals and quantity to 3, then their product to
						// 2. For example, 2.50 × 1.333 = 3.3325, which becomes 3.33. lastSaleAmount
						// and lastTaxGroup are kept for a following C line.
						amount = amount * quantityDouble;
						amount = MathUtils.round(Double.valueOf(amount), 2)
								.doubleValue();

						lastSaleAmount = amount;
						lastTaxGroup = taxGroup.intValue();
						Double groupTotal;
						if ((groupTotal = taxGroups.get(taxGroup)) == null) {
							groupTotal = 0.0;
						}

						taxGroups.put(taxGroup, MathUtils.round(Double
								.valueOf(groupTotal.doubleValue() + amount),
								2));

						total = MathUtils.round(
								Double.valueOf(total + amount), 4)
								.doubleValue();
					} else {
						linieErori.add(createMessageMap(MessageLevel.ERROR,
								ReceiptError.SINTAXA_INCORECTA));
					}

				} else if ((!matchesPattern(paymentType4Pattern, linie))
						|| (!afterCashSale)) {
					// The tests below run in order and the first match wins. A T line is therefore
					// tried as a payment with an amount, then without one, then bare, before the
					// other line kinds.
					if (matchesPattern(lineItemPattern, linie)) {
						/*
						 * INTRE VANZARE SI PLATA
						 */
						correctOnTotal = true;
					} else if ((afterCashSale)
							&& (matchesPattern(specialTotalPattern, linie))) {
						/*
						 * TOTAL/SUBTOTAL FINAL
						 */
						totalMet = true;
					} else if (matchesPattern(departmentPattern, linie)) {
						/*
						 * DEPARTAMENT
						 */
						totalMet = true;
					} else if ((matchesPattern(paymentAmountPattern, linie))
							|| (!afterCashSale)
							&& (matchesPattern(paymentAmountAltPattern, linie))) {
						/*
						 * LINIE TIP PLATA + SUMA + rest (eventual)
						 */

						if (!checkTotalConsistency(ecr, linieErori, totalPlata,
								total, totalPlataList, correctionMode)) {
							continue;
						}

						tokensHash = CommonUtils.splitWithReplacement(
								linie, ';', '\000');

						// Token 1 is the payment type and token 2 the amount. An amount equal to
						// the replacement character given to splitWithReplacement is rejected.
						String paymentTypeString = (String) tokensHash.get(1);
						if (!StringUtils.isInteger(paymentTypeString)) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.SINTAXA_INCORECTA));
							continue;
						}

						String paymentAmount = (String) tokensHash.get(2);

						if (paymentAmount.equals("\000")) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.SINTAXA_INCORECTA));
							continue;
						}

						if (paymentDecimals > 0) {
							paymentAmount = CommonUtils.insertDecimalPoint(
									paymentAmount, paymentDecimals);
						}

						double paymentAmountDouble = Double
								.parseDouble(paymentAmount);

						paymentAmountDouble = MathUtils.round(
								Double.valueOf(paymentAmountDouble), 2)
								.doubleValue();

						// Only the first digit of the type is used, and after mapping through
						// paymentCodeMaps only the first digit of the mapped code selects the
						// register payment. For example, type "1" mapped to 3 looks up '3', and a
						// mapped 12 looks up '1'.
						Character tipPlata;
						if (!StringUtils.isInteger(String.valueOf(tipPlata = Character
								.valueOf(paymentTypeString.charAt(0))))) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.TIP_PLATA_INCORECT));
							continue;
						}

						Integer tipPlataInt = Integer.parseInt(String
								.valueOf(tipPlata));
						if ((paymentCodeMaps != null)
								&& (paymentCodeMaps.get(tipPlataInt) != null)) {
							tipPlataInt = paymentCodeMaps
									.get(tipPlataInt);
						}

						Character tipPlataCheck = String.valueOf(tipPlataInt)
								.charAt(0);
						PaymentType paymentTypeObject;
						if ((paymentTypeObject = ecr
								.getPayments().get(tipPlataCheck)) == null) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.TIP_PLATA_INCORECT));
							continue;
						}

						totalPlata = MathUtils.round(
								Double.valueOf(totalPlata + paymentAmountDouble), 2)
								.doubleValue();

						// Only payments that cannot give change are summed into noChangePaid, which
						// the overpayment check after the loop compares with the total.
						if (!paymentTypeObject.isPermiteRest()) {
							noChangePaid = MathUtils.round(
									Double.valueOf(noChangePaid + paymentAmountDouble), 2)
									.doubleValue();
						}

						// Example: with a total of 10.00 and payments of 4.00 then 6.00, the
						// second brings totalPlata to 10.00 and adds a marker. A third payment
						// then takes the already-reached branch of checkTotalConsistency.
						if (totalPlata >= total) {
							totalPlataList.add(new Object());
						}
					} else if ((matchesPattern(paymentCodePattern, linie))
							|| (matchesPattern(paymentCodeAltPattern, linie))) {
						/*
						 * PLATA FARA SUMA SI FARA REST
						 */
						if (!checkTotalConsistency(ecr, linieErori, totalPlata,
								total, totalPlataList, correctionMode)) {
							continue;
						}

						if (!StringUtils.isInteger((String) CommonUtils
								.splitWithReplacement(linie, ';', '\000').get(1))) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.SINTAXA_INCORECTA));
							continue;
						}

						// A payment without an amount counts as settling the rest, so the marker
						// is added whatever has been paid.
						totalPlataList.add(new Object());
					} else if (matchesPattern(paymentLinePattern, linie)) {
						/*
						 * LINIE TIP PLATA + REST (eventual)
						 */
						if (!checkTotalConsistency(ecr, linieErori, totalPlata,
								total, totalPlataList, correctionMode)) {
							continue;
						}
						totalPlataList.add(new Object());

					} else if (matchesPattern(correctionPattern, linie)) {
						/*
						 * CORECTIE
						 */

						tokensHash = CommonUtils.splitWithReplacement(
								linie, ';', '\000');

						String correctionCode = (String) tokensHash.get(1);
						if (!StringUtils.isInteger(correctionCode)) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.SINTAXA_INCORECTA));
							continue;
						}

						String amount = (String) tokensHash.get(2);
						if (!StringUtils.isNumeric(amount)) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.SINTAXA_INCORECTA));
							continue;
						}

						// Without an L line a correction applies to the sale before it, so there must be one.
						if (!correctOnTotal && lastTaxGroup < 0) {
							linieErori.add(createMessageMap(MessageLevel.ERROR,
									ReceiptError.SINTAXA_INCORECTA));
							continue;
						}

						double discount = MathUtils.round(
								Double.valueOf(Double.parseDouble(amount)), 2).doubleValue();

						double amount2 = lastSaleAmount;
						if (correctOnTotal) {
							amount2 = total;
						}

						int discountTypeNormalized;
						if (correctionCode.equals("1")) {
							discountTypeNormalized = DiscountType.DISCOUNT_PROCENTUAL;
						} else {
							

							if (correctionCode.equals("0")) {
								discountTypeNormalized = DiscountType.MAJORARE_PROCENTUAL;
							} else {
								

								if (correctionCode.equals("2")) {
									discountTypeNormalized = DiscountType.MAJORARE_VALORIC;
								} else {
									

									if (correctionCode.equals("3")) {
										discountTypeNormalized = DiscountType.DISCOUNT_VALORIC;
									} else
										discountTypeNormalized = DiscountType.NO_DISCOUNT;
								}
							}
						}

						Object object;
						Object message2;
						double amount3 = amount2;
						// Both switch maps are indexed by value minus one, so discountFormula must
						// be at least 1 and within discountModeMap. Case 1 lowers by a percentage,
						// case 2 raises by one and adds a warning, and cases 3 and 4 subtract or
						// add the value. Any other case leaves amount3 equal to amount2.
						switch (ReceiptSwitchMaps.discountMap[(discountTypeNormalized - 1)]) {
						case 1:
							// Modes 1 and 3 round the reduction to 2 decimals before applying it,
							// while mode 2 rounds only the result. For example, 20.00 at 10% gives
							// -2.00 and then 18.00 in mode 1, and 18.00 directly in mode 2.
							switch (ReceiptSwitchMaps.discountModeMap[(discountFormula - 1)]) {
							case 1:
								discount = MathUtils.round(
										Double.valueOf(amount2 * -discount
												/ 100.0D), 2).doubleValue();

								amount3 = amount2 + discount;
								amount3 = MathUtils.round(amount3, 2);
								break;
							case 2:
								amount3 = amount2 * (100.0D - discount) / 100.0D;
								amount3 = MathUtils.round(amount3, 2);
								break;
							case 3:
								discount = MathUtils.round(
										Double.valueOf(amount2 * -discount
												/ 100.0D), 2).doubleValue();
								amount3 = amount2 + discount;
								amount3 = MathUtils.round(amount3, 2);
							}

							break;
						case 2:
							amount3 = amount2 * (100.0D + discount) / 100.0D;
							amount3 = MathUtils.round(amount3, 2);

							message2 = createMessageMap(
									MessageLevel.WARNING,
									ReceiptError.PE_DATECS_2018_SE_RECOMANDA_DISCOUNT_SI_MAJORARE_VALORICA);

							linieErori.add(message2);

							break;
						case 3:
							amount3 = amount2;
							amount3 -= discount;
							amount3 = MathUtils.round(amount3, 2);
							break;
						case 4:
							amount3 = amount2;
							amount3 += discount;
							amount3 = MathUtils.round(amount3, 2);
						}

						// A negative result is only a warning; the line still changes the totals.
						if (amount3 < 0.0D) {
							message2 = createMessageMap(MessageLevel.WARNING,
									ReceiptError.VALOARE_NEGATIVA_PRODUS_DUPA_REDUCERE);
							linieErori.add(message2);
						}

						// A correction on the total leaves taxGroups unchanged. A correction on a
						// sale moves that sale's group by amount3 - amount2; for example, a 2.00
						// discount on a 10.00 sale lowers the group by 2.00.
						if (!correctOnTotal) {
							object = MathUtils.round(Double.valueOf(((Double) taxGroups
									.get(Integer.valueOf(lastTaxGroup)))
									.doubleValue()
									- amount2 + amount3), 2);

							taxGroups.put(Integer.valueOf(lastTaxGroup),
									(Double) object);
						}

						// Both branches add amount3 - amount2, so 10.00 corrected to 8.00 lowers
						// the total by 2.00.
						if (amount3 > amount2) {
							total += amount3 - amount2;
						} else {
							total -= amount2 - amount3;
						}

						total = MathUtils.round(Double.valueOf(total), 2)
								.doubleValue();

					} else if (matchesPattern(operatorPattern, linie)) {
						// Matching P, Z, X, A, K, V and R lines are accepted and only print a
						// marker to standard output; I, H and F lines are accepted silently.
						System.out.println("P");
					} else if (matchesPattern(cashierPattern, linie)) {
						System.out.println("Z");
					} else if (matchesPattern(patternX, linie)) {
						System.out.println("X");
					} else if (matchesPattern(patternA, linie)) {
						System.out.println("A");
					} else if (matchesPattern(taxIdPattern, linie)) {
						System.out.println("COD FISCAL PE BON");
					} else if ((matchesPattern(itemPattern, linie))
							|| (matchesPattern(patternH, linie))
							|| (matchesPattern(patternF, linie))) {
					} else if (matchesPattern(voidLinePattern, linie)) {
						System.out.println("V");
					} else if (matchesPattern(zReportNumberPattern, linie)) {
						System.out.println("R - dupa nr Z");
					} else if (matchesPattern(zReportPeriodPattern, linie)) {
						System.out.println("R - dupa perioada");
					} else {
						linieErori.add(createMessageMap(MessageLevel.ERROR,
								ReceiptError.SINTAXA_INCORECTA));
					}
				} else {
					// Reached only by a type-4 T line when afterCashSale is set. It is not counted
					// as a payment; it only makes later C lines apply to the total.
					correctOnTotal = true;
				}

			}

		}

		// Adds one warning for each group whose sum ended negative.
		for (Integer group : taxGroups.keySet()) {
			if (taxGroups.get(group).doubleValue() < 0.0D) {
				globalErrorsList.add(createMessageMap(MessageLevel.WARNING,
						ReceiptError.VALOARE_NEGATIVA_PER_COTA_TVA));
			}
		}

		// Example: with a total of 10.00 and 9.98 paid, the difference is about 0.02. In
		// correction mode with a limit of 0.05, this gives a warning and sets underpaidAmount.
		// With a limit of 0.01, or outside correction mode, it is an error.
		if ((totalPlataList.size() <= 0) && (totalPlata < total)) {
			double diferenta = total - totalPlata;

			if ((!correctionMode)
					|| (!(diferenta <= correctionLimit))) {
				globalErrorsList.add(createMessageMap(MessageLevel.ERROR,
						ReceiptError.TOTALUL_NU_ACOPERA_PRODUSELE));
			} else {
				globalErrorsList
						.add(createMessageMap(
								MessageLevel.WARNING,
								ReceiptError.TOTALUL_NU_ACOPERA_PRODUSELE_AM_FACUT_CORECTIE));
				underpaidAmount.value = diferenta;
			}
		}

		// Example: with a total of 10.00 and 10.03 paid by types that give no change, the
		// difference is about 0.03. It gives a warning and sets overPaidAmount when correction
		// mode is on and the difference is within correctionLimit; otherwise it is an error.
		if (noChangePaid > total) {
			double diferenta = noChangePaid - total;
			if ((!correctionMode) || (!(diferenta <= correctionLimit))) {
				globalErrorsList
						.add(createMessageMap(
								MessageLevel.ERROR,
								ReceiptError.PLATA_MAI_MARE_DECAT_TOTALUL_SI_NU_POT_DA_REST));
			} else {
				globalErrorsList
						.add(createMessageMap(
								MessageLevel.WARNING,
								ReceiptError.PLATA_MAI_MARE_DECAT_TOTALUL_AM_FACUT_CORECTIE));
				overPaidAmount.value = diferenta;
			}
		}
		return errorsByLine;
	}

	/**
	 * Emits one line per line of bon, and then a closing T line when there are global errors, each
	 * ending in "\r\n". Each line is the header up to its second comma, then the operator, then a
	 * counter, then Ok; or Er;, then the text after the first ';', then each error name followed
	 * by ','. Any global ERROR marks every line Er. receiptHash must be keyed by the 1-based
	 * positions of these same lines.
	 */
	public static String buildResponseText(
			Map<Integer, Vector<Map<MessageLevel, ReceiptError>>> receiptHash,
			String bon, String operator,
			Vector<Map<MessageLevel, ReceiptError>> globalErrors) {
		String result = "";
		String globalErrorsString = "";
		
		boolean hasFailure = false;
		
		// Every global error name is collected, whatever its level; only ERROR sets hasFailure.
		for (Map<MessageLevel, ReceiptError> errorMap : globalErrors) {
			for (MessageLevel level : errorMap.keySet()) {
				switch (level) {
				case ERROR:
					hasFailure = true;
					break;
				}
				ReceiptError error = errorMap.get(level);
				globalErrorsString = globalErrorsString + error.toString() + ",";
			}
		}

		int numarLinie = 1;
		String line;
		String line1;
		
		// crsNumber follows the input position, to look up receiptHash, and is never wrapped.
		int crsNumber = 1;
		for (Object o : ReceiptFileReader.readLines(bon)) {
			String key = (String) o;
			try {
				// For "S,1,x;Bread;..." this keeps "S,1". An empty line, one without a second
				// comma, or a position missing from receiptHash throws, and the catch replaces the
				// whole response line with SINTAXA_INCORECTA.
				line = key.substring(0, 1) + key.substring(1, 
						key.indexOf(",", 2));

				line1 = line + "," + operator + ","
						+ numarLinie++ + ",";
				Vector<Map<MessageLevel, ReceiptError>> lineErrors = receiptHash
						.get(Integer.valueOf(crsNumber));
				boolean localFailure = false;

				for (Map<MessageLevel, ReceiptError> lineErrorMap : lineErrors) {
					for (MessageLevel lineErrorlevel : lineErrorMap.keySet()) {
						switch (lineErrorlevel) 
						{
						case ERROR:
							localFailure = true;
						}
					}
				}

				if ((localFailure) || (hasFailure)) {
					line1 = line1 + "Er;";
				} else {
					line1 += "Ok;";
				}

				// If the line has no ';', indexOf returns -1 and the whole line is appended.
				int index = key.indexOf(";");
				if (key.length() > index) {
					line1 = line1 + key.substring(index + 1, key.length());
				}

				for (Map<MessageLevel, ReceiptError> lineErrorMap : lineErrors) {
					for (ReceiptError lineError : lineErrorMap.values()) {
						line1 = line1 + lineError.toString() + ",";
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				line1 = ReceiptError.SINTAXA_INCORECTA.name();
			}
			crsNumber++;

			// After the ninth line the counter reaches 10 and is reset, so the printed numbers run
			// 1 to 9, then 0, then 1 again.
			if (numarLinie > 9) {
				numarLinie = 0;
			}

			result = result + line1 + "\r\n";
		}

		// The closing line takes crsNumber, one past the last line; after three lines it reads
		// "T,1,<operator>,4,".
		if (StringUtils.isNotEmpty(globalErrorsString)) {
			result = result + "T,1," + operator + "," + crsNumber
					+ ",";
			if (hasFailure) {
				result = result + "Er;";
			} else {
				result = result + "Ok;";
			}
			result = result + globalErrorsString + "\r\n";
		}

		return result; 	
	}

	/**
	 * Returns null unless StringUtils.isNumeric accepts the text both as given and after commas
	 * become points; otherwise Double.parseDouble parses the second form.
	 */
	public static Double parseDecimal(String text) {
		if (!StringUtils.isNumeric(text)) {
			return null;
		}
		if (!StringUtils.isNumeric(text = text.replace(",", "."))) {
			return null;
		}
		return Double.valueOf(Double.parseDouble(text));
	}

	/**
	 * Wraps the text in a K header and a trailing ';' and tests it against taxIdPattern. "RO12345"
	 * passes, while "1" fails because at least two digits are needed.
	 */
	public static boolean isValidHeaderLine(String line) {
		line = "K,1,______,_,__;" + line + ";";
		return matchesPattern(taxIdPattern, line);
	}
}
