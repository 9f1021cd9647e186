package ru.drarelor.lib.print;

import ru.drarelor.merchant.common.PaymentType;

// Maps the application's payment type to the printer-specific payment type code.
public class PaymentTypeConvert {

	/**
	 * Card payments map to 3 and every other type, null included, maps to 0.
	 */
	public static int getAtolType(PaymentType payType) {
		if (PaymentType.card.equals(payType)) {
			return 3;
		} else {
			return 0;
		}

	}

	/**
	 * Same split as getAtolType, but the code is returned as a string: "30" for card, "1"
	 * otherwise.
	 */
	public static String getShtrihType(PaymentType payType) {
		if (PaymentType.card.equals(payType)) {
			return "30";
		} else {
			return "1";
		}
	}
}
