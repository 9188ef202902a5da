/*
 * Checks the new-generation framing and reply parsing without a device. Command objects render
 * whole frames through getBytes(sequence), and the first test compares those frames byte for byte
 * or rebuilds them field by field. PrinterSession takes the reply data, eight status bytes and a
 * command number. Its error and info lists come from the status bits, and buildResponse picks the
 * reply class from the command number and the fields present. The parse helper pairs every reply
 * with the clear status, so only the data decides the outcome.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The new-generation Datecs frames: what Command2 sends and how PrinterSession reads the status
 * bytes and the reply data of each command.
 */
class Gen4ProtocolTest {

	/**
	 * A status that yields no errors; tests OR single bits into a clone of it so the shared array
	 * stays unchanged.
	 */
	private static final byte[] OK_STATUS = { (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
			(byte) 0x80 };

	/**
	 * The sequence byte is 0x20 plus the sequence number: 0x21 for 1 in this frame and 0x9F for
	 * 0x7F in the next one.
	 */
	@Test
	void commandFrameHasLengthSequenceAndChecksum() {
		// gen4 worked example: command 62 without data, sequence 1
		assertArrayEquals(new byte[] { 0x01, 0x30, 0x30, 0x32, 0x3a, 0x21, 0x30, 0x30, 0x33, 0x3e, 0x05, 0x30, 0x31, 0x3c, 0x33, 0x03 },
				new StatusCommand2().getBytes(1));

		// command 90 with data "1\t", sequence 0x7F: LEN 0x2C, CMD 0x5A, BCC over LEN..05
		byte[] frame = new DiagnosticCommand().getBytes(0x7F);
		// 18 bytes: the start byte, four length digits, the sequence, four command digits, two
		// data bytes, the 0x05 byte, four checksum digits and the end byte.
		assertEquals(18, frame.length);
		// Numbers go out as four digits, each 0x30 plus a nibble, so 0x2C is written 0, 0, 2, '<';
		// the two extra data bytes raise it from the first frame's 0x2A.
		assertEquals("002<", new String(frame, 1, 4, StandardCharsets.US_ASCII));
		assertEquals(0x20 + 0x7F, frame[5] & 0xFF);
		assertEquals("005:1\t", new String(frame, 6, 6, StandardCharsets.US_ASCII));
		// The checksum is the plain sum of bytes 1 to 12, from the length digits through the 0x05
		// byte.
		int sum = 0;
		for (int i = 1; i <= 12; i++) {
			sum += frame[i] & 0xFF;
		}
		// The sum is rendered in the same nibble digits; a sum of 0x1A3, for example, would read
		// "01:3".
		assertEquals(String.format("%04X", sum).replace('A', ':').replace('B', ';').replace('C', '<').replace('D', '=').replace('E', '>')
				.replace('F', '?'), new String(frame, 13, 4, StandardCharsets.US_ASCII));
		assertEquals(0x03, frame[17]);
	}

	@Test
	void amountsGoOutWithADotWhateverTheLocale() {
		java.util.Locale saved = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			// A German default locale would print 12,5, but the data must still use a dot. The
			// first null becomes 0, the second becomes an empty field, and the last two arguments
			// appear in the data in swapped order.
			assertEquals("name\t1\t12.5\t1.25\t0\t\tdep\tbuc\t", new String(new SaleLine("name", '1', 12.5, 1.25, null, null, "buc", "dep").buildData()));
		} finally {
			// Restored in finally so that a failed assertion does not leave later tests running
			// under the changed default locale.
			java.util.Locale.setDefault(saved);
		}
	}

	@Test
	void statusBitsBecomeErrorsAndInformations() {
		// Cloned so that the bits set here do not leak into OK_STATUS.
		byte[] status = OK_STATUS.clone();
		status[0] |= 0x01; // syntax error
		status[1] |= 0x02 | 0x04; // not allowed in this mode, 24 h since the last Z
		status[2] |= 0x01 | 0x08; // no paper, fiscal receipt open
		PrinterSession session = new PrinterSession(new byte[0], status, 62);

		// Errors follow byte and bit order; the open-receipt bit in byte 2 is reported as
		// information, not as an error.
		assertEquals(List.of(FiscalMessage.msg00_SYNTAX_ERROR, FiscalMessage.msg11_COMMAND_NOT_ALLOWED_IN_CURRENT_FISCAL_MODE,
				FiscalMessage.msg12_24_hours_since_last_report, FiscalMessage.msg20_NO_PAPER), session.getErrors());
		assertEquals(List.of(FiscalMessage.msg23_FISCAL_RECEIPT_OPEN), session.getInfos());
		assertTrue(new PrinterSession(new byte[0], OK_STATUS, 62).getErrors().isEmpty());
	}

	/**
	 * The same bytes go to the constructor and to buildResponse, encoded as ISO-8859-1 so each
	 * character is one byte.
	 */
	private static Response2 parse(int cmd, String data) {
		byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
		return new PrinterSession(bytes, OK_STATUS, cmd).buildResponse(bytes);
	}

	@Test
	void repliesAreParsedByCommand() {
		// A leading 0 is the success code, and the fields after it fill the reply.
		DateTimeResponse clock = (DateTimeResponse) parse(62, "0\t24-05-24 10:00:00\t");
		assertEquals("24-05-24", clock.date);
		assertEquals("10:00:00", clock.time);

		// The Z number is followed by eight amounts, one per letter key, with the second under
		// 'B'; because no invoice field is present, invoiceNumber stays null.
		ReportResponse z = (ReportResponse) parse(69, "0\t12\t10.00\t2.50\t0.00\t0.00\t0.00\t0.00\t0.00\t0.00\t");
		assertEquals(12, z.zNumber);
		assertEquals(2.5, z.vatSummaries.get('B'));
		assertEquals(8, z.vatSummaries.size());
		assertNull(z.invoiceNumber);
		// An error code alone leaves the Z number unset.
		assertNull(((ReportResponse) parse(69, "-111008\t")).zNumber);

		DiagnosticResponse diagnostic = (DiagnosticResponse) parse(90, "0\tWP-50MX\t1.00RO\t12Jul18\t1000\tABCD\t00000000\tDB0000000001\t012345678\t");
		assertEquals("WP-50MX", diagnostic.model);
		assertEquals("DB0000000001", diagnostic.serialNumber);

		// The rates after the second field are numbered from 1, so 9.00 is position 2 and 100.02
		// is position 7; rateToIndex is the inverse map.
		VatRatesResponse rates = (VatRatesResponse) parse(50, "0\t3\t19.00\t9.00\t5.00\t0.00\t100.00\t100.01\t100.02\t24-05-24 10:00:00\t");
		assertEquals(9.0, rates.indexToRate.get(2));
		assertEquals(7, rates.rateToIndex.get(100.02));

		ParameterResponse param = (ParameterResponse) parse(255, "0\t6\t");
		assertTrue(param.success);
		assertEquals("6", param.value);
		// A negative code means success is false.
		assertFalse(((ParameterResponse) parse(255, "-111031\t")).success);

		assertNull(((CancelReceiptResponse) parse(60, "0\t")).error);
		// A refusal code is kept as text; a null error means the cancel went through.
		assertEquals("-111015", ((CancelReceiptResponse) parse(60, "-111015\t")).error);

		// The amount is the field after the letter.
		AmountResponse rest = (AmountResponse) parse(53, "0\tD\t9.50\t");
		assertNull(rest.error);
		assertEquals(9.5, rest.amount);
		assertEquals(ReceiptErrorType.TIP_PLATA_FARA_REST_SI_SUMA_MAI_MARE, ((AmountResponse) parse(53, "-111017\t")).error);
		// any other refusal is not taken as paid
		assertEquals(ReceiptErrorType.EROARE_CASA, ((AmountResponse) parse(53, "-111026\t")).error);
		// nor an amount it cannot read
		assertEquals(ReceiptErrorType.EROARE_CASA, ((AmountResponse) parse(53, "0\tD\t9,50\t")).error);
		assertFalse(((ReceiptCloseResponse) parse(56, "-111018\t")).success);

		// With three numbers they are the total, the sequence and the number; with only one it
		// becomes the number, and the code field is kept as "0".
		TotalResponse2 open = (TotalResponse2) parse(48, "0\t15\t3\t2\t");
		assertEquals(15, open.total);
		assertEquals(3, open.sequence);
		assertEquals(2, open.number);
		assertEquals("-111008", ((TotalResponse2) parse(48, "-111008\t")).errorCode);
		TotalResponse2 openShort = (TotalResponse2) parse(48, "0\t15\t");
		assertEquals("0", openShort.errorCode);
		assertEquals(15, openShort.number);

		assertEquals("RO12345678", ((TextResponse) parse(99, "0\tRO12345678\t")).text);
		// Command 49 leaves its value null even when a data field is present, and command 51 with
		// this data gives an ErrorResponse instead of a typed reply.
		assertNull(((NullableStringResponse) parse(49, "0\t15\t")).value);
		assertTrue(((ReceiptCloseResponse) parse(56, "0\t15\t")).success);
		assertInstanceOf(ErrorResponse.class, parse(51, "0\t15\t20.00\t"));
	}

	@Test
	void xmlDownloadStageFollowsTheFieldCount() {
		// The field count picks the stage: the bare code is INIT, a name and a size make HEADER,
		// and a single data field is a DOWNLOAD chunk kept as sent.
		assertEquals(DownloadPhase.INIT, ((XmlReportResponse) parse(128, "0\t")).stage);
		XmlReportResponse header = (XmlReportResponse) parse(128, "0\tList_file.xml\t120\t");
		assertEquals(DownloadPhase.HEADER, header.stage);
		assertEquals("List_file.xml", header.fileName);
		assertEquals(120, header.size);
		XmlReportResponse chunk = (XmlReportResponse) parse(128, "0\tPGZpbGVzLz4=\t");
		assertEquals(DownloadPhase.DOWNLOAD, chunk.stage);
		assertEquals("PGZpbGVzLz4=", chunk.chunk);
		assertEquals("-111030", ((XmlReportResponse) parse(128, "-111030\t")).code);
	}
}
