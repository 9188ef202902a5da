package unnamed;

/**
 * Case numbers of the correction switch in FiscalReceiptParser. discountMap is indexed by
 * DiscountType - 1: 1 percentage discount, 2 percentage markup, 3 value discount, 4 value markup,
 * 0 none. discountModeMap is indexed by the device's discount algorithm - 1 (1 to 3).
 */
final class ReceiptSwitchMaps {
	static final int[] discountMap = { 0, 2, 1, 4, 3 };
	static final int[] discountModeMap = { 1, 2, 3 };
}
