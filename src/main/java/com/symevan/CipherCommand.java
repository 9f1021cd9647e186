package com.symevan;

/**
 * The reader's commands as space-separated hex bytes: the count of bytes that follow, a group
 * and an operation. A command that Settings sends with arguments counts the argument bytes too
 * (a 16-byte key or SN, an 8-byte password, a 10-byte KSN, a slot byte, two PIN bytes). The
 * response prefixes mark a reply that reports a failed command.
 */
public final class CipherCommand {
	/** Encryption mode: DUKPT, DUKPT for an HSM, 3DES, plain text. */
	public static final String MODE_DUKPT = "02 01 03";
	/**
	 * Each command begins with its byte count, then the group and operation bytes: "02 01 03"
	 * counts 2 and is group 01, operation 03.
	 */
	public static final String MODE_DUKPT_HSM = "02 01 04";
	public static final String MODE_3DES = "02 01 02";
	public static final String MODE_PLAINTEXT = "02 01 01";
	/** Load a 3DES key; load a DUKPT key with its check value. */
	public static final String LOAD_3DES_KEY = "12 02 01";
	/**
	 * The count includes the argument bytes: 0x12 = 18 = 2 + a 16-byte key; 0x1c = 28 = 2 + 26
	 * argument bytes.
	 */
	public static final String LOAD_DUKPT_KEY = "1c 02 02";
	/** Write the SN; read the SN; read the version; read the battery; read the KSN. */
	public static final String WRITE_SN = "12 03 01";
	public static final String READ_SN = "02 03 02";
	public static final String READ_VERSION = "02 03 03";
	public static final String READ_BATTERY = "02 03 04";
	public static final String READ_KSN = "02 03 05";
	/** Unlock, unlock for ever, lock. */
	public static final String UNLOCK = "0a 04 01";
	public static final String UNLOCK_FOREVER = "0a 04 02";
	public static final String LOCK = "02 04 03";
	/** Send the cached magnetic card data. */
	public static final String READ_CACHED_DATA = "02 05 01";
	/** Tracks to read: track 1, track 2, both. */
	public static final String READ_TRACK_1 = "02 06 01";
	public static final String READ_TRACK_2 = "02 06 02";
	public static final String READ_TRACK_BOTH = "02 06 03";
	/** IC card: EMV data, random number, reset a slot, power a slot off, enter IC card mode. */
	public static final String IC_EMV = "02 07 05";
	public static final String IC_RANDOM = "02 07 07";
	/**
	 * 03 = 2 + the slot byte.
	 */
	public static final String IC_RESET = "03 07 01";
	public static final String IC_OFF = "03 07 02";
	public static final String IC_CARD_MODE_COMMAND = "02 07 00";
	/** PIN pad: clear, read the PIN, count the digits, open, close. */
	public static final String PIN_CLEAR = "02 08 03";
	public static final String PIN_READ = "02 08 04";
	public static final String PIN_COUNT = "02 08 05";
	/**
	 * 04 = 2 + the two PIN bytes.
	 */
	public static final String PIN_OPEN = "04 08 01";
	public static final String PIN_CLOSE = "02 08 02";
	/** Sent to learn whether commands reach the reader: it answers with its version. */
	public static final String WRITE_COMMAND = READ_VERSION;
	/**
	 * A response that starts with any of these three prefixes reports a failed command.
	 */
	public static final String RESPONSE_PREFIX_X = "32 3f 00";
	public static final String RESPONSE_PREFIX_Y = "33 3f 00";
	public static final String RESPONSE_PREFIX_Z = "ff 3f 00";
}
