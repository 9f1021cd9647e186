package com.symevan.utils;

/**
 * String conversions for the reader commands.
 */
public final class StringUtils {
	/**
	 * One hex byte as eight binary digits, most significant first: "0a" gives "00001010".
	 */
	public static String convertHexToBinary(String hex) {
		// Non-hex input throws NumberFormatException. Values above ff give more than 8 bits: "100"
		// gives 9, and substring(9) throws.
		String bits = Integer.toBinaryString(Integer.parseInt(hex, 16));
		return "00000000".substring(bits.length()) + bits;
	}
}
