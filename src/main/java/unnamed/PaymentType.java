/*
 * Lists payment kinds grouped by device-model prefix, each with a one-character code and a
 * permiteRest flag exposed by the getters. Codes are unique only within one prefix. '0' is cash
 * for MP55, MP55B, DP25 and WP50, while '1' is CEC for MP55 but card for the other three.
 */
package unnamed;

public enum PaymentType {
	MP55_CASH('0', true),
	MP55_CEC('1', true),
	MP55_CARD('2', true),
	MP55_TICKET('3', false),
	MP55B_CASH('0', true),
	MP55B_CARD('1', true),
	MP55B_TICKET('2', true),
	DP25_CASH('0', true),
	DP25_CARD('1', false),
	DP25_CARD_NATIVE('N', false),
	DP25_CEC('2', false),
	DP25_CREDIT('3', false),
	DP25_TICHET('5', false),
	DP25_CUPON('6', false),
	WP50_CASH('0', true), 
	WP50_CARD('1', false), 
	WP50_CREDIT('2', false), 
	WP50_TICHET_MASA('3', false), 
	WP50_TICHET_VALORIC('4', false), 
	WP50_VOUCHER('5', false), 
	WP50_PLATA_MODERNA('6', false), 
	WP50_CARD_SI_AVANS_NUMERAR('7', true), 
	WP50_ALTA('8', false),
	WP50_VALUTA('9', true);


	private char code;
	private boolean permiteRest;


	PaymentType(char code, boolean permiteRest) {
		this.code = code;
		this.permiteRest = permiteRest;
	}

	public final char getCode() {
		return code;
	}
	
	public final boolean isPermiteRest() {
		return permiteRest;
	}
}
