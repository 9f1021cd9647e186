package com.symevan;

/**
 * Settings access interface
 * <p>
 * usage:<br>
 * 1. write new key to POS machine.
 * <p>
 * 2. config POS encrypt type
 * 
 */
public class Settings {
	public static int TYPE_PLAINTEXT = 1;// clear text type
	public static int TYPE_3DES = 2;// 3DES type
	public static int TYPE_DUKPT = 3;// DUKPT type
	public static int TYPE_DUKPT_HSM = 4;

	public static int TRACK_1 = 1;// only support reading track1
	public static int TRACK_2 = 2;// only support reading track2
	public static int TRACK_BOTH = 3;// support reading both track1 and track2

	/* select slot what you want */
	public static int SLOT_IC = 0;// IC card slot
	public static int SLOT_RF = 5;// Radio Frequency slot
	public static int SLOT_M1 = 6;// M1 slot

	/** Plain text pin type. */
	public static int PIN_TYPE_PLAIN_TEXT = 2;
	/** 3DES pin type. */
	public static int PIN_TYPE_3DES = 1;
	/** DUKPT pin type. */
	public static int PIN_TYPE_DUKPT = 0;

	/**
	 * APDU written in plain text, read in plain text (sent as 07 03).
	 */
	public static int APDU_WP_RP = 1;

	/**
	 * APDU written in plain text, read as 3DES (sent as 07 08).
	 */
	public static int APDU_WP_R3DES = 2;

	/**
	 * APDU written in plain text, read as DUKPT (sent as 07 09).
	 */
	public static int APDU_WP_RDUKPT = 3;

	/**
	 * APDU written as 3DES, read as 3DES (sent as 07 04).
	 */
	public static int APDU_W3DES_R3DES = 4;

	/**
	 * APDU written as DUKPT, read as DUKPT (sent as 07 06).
	 */
	public static int APDU_WDUKPT_RDUKPT = 5;

	private SwipeHandler handler = null;

	/**
	 * Device setup
	 * 
	 * @param hand
	 *            operation instance
	 */
	public Settings(SwipeHandler hand) {
		handler = hand;
	}

	/**
	 * get version info
	 *
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeVersion() {
		// Returns true as soon as the command is handed to the handler. It does not confirm that
		// the device accepted it.
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.READ_VERSION);
		return true;
	}

	/**
	 * get SN of POS
	 *
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeGetSN() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.READ_SN);
		return true;
	}

	/**
	 * Set device encrypt mode
	 * 
	 * @param type
	 *            - {@link Settings#TYPE_DUKPT},
	 *            {@link Settings#TYPE_3DES},
	 *            {@link Settings#TYPE_PLAINTEXT},
	 *            {@link Settings#TYPE_DUKPT_HSM}
	 * 
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeMode(int type) {
		if (!isReady())
			return false;

		// A type that is not one of the four known values sends nothing and returns false.
		if (type == TYPE_PLAINTEXT) {
			handler.writeCipherCode(CipherCommand.MODE_PLAINTEXT);
		} else if (type == TYPE_3DES) {
			handler.writeCipherCode(CipherCommand.MODE_3DES);
		} else if (type == TYPE_DUKPT) {
			handler.writeCipherCode(CipherCommand.MODE_DUKPT);
		} else if (type == TYPE_DUKPT_HSM) {
			handler.writeCipherCode(CipherCommand.MODE_DUKPT_HSM);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Set the track read mode.
	 * 
	 * @param mode
	 *            track mode<br>
	 *            - {@link Settings#TRACK_1}<br>
	 *            - {@link Settings#TRACK_2}<br>
	 *            - {@link Settings#TRACK_BOTH}<br>
	 * 
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeReadMode(int mode) {
		if (!isReady())
			return false;

		// A mode that is not one of the three known values sends nothing and returns false.
		if (mode == TRACK_1) {
			handler.writeCipherCode(CipherCommand.READ_TRACK_1);
		} else if (mode == TRACK_2) {
			handler.writeCipherCode(CipherCommand.READ_TRACK_2);
		} else if (mode == TRACK_BOTH) {
			handler.writeCipherCode(CipherCommand.READ_TRACK_BOTH);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * write 3DES key to pos machine
	 *
	 * @param key
	 *            - key hex string
	 * 
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeDESKey(String key) {
		if (!isReady())
			return false;

		// The key is trimmed and sent after a single space. A null key throws a
		// NullPointerException.
		handler.writeCipherCode(CipherCommand.LOAD_3DES_KEY + " " + key.trim());
		return true;
	}

	/**
	 * write DUKPT key to pos machine
	 *
	 * @param key
	 *            key hex string
	 * @param checkValue
	 *            - check value
	 * 
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeDUKPTKey(String key, String checkValue) {
		if (!isReady())
			return false;

		// Both the key and the check value are trimmed. If either is null, a NullPointerException
		// is thrown.
		handler.writeCipherCode(CipherCommand.LOAD_DUKPT_KEY + " " + key.trim() + " " + checkValue.trim());
		return true;
	}

	/**
	 * lock machine
	 *
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeLock() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.LOCK);
		return true;
	}

	/**
	 * Unlock
	 * 
	 * @param password
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeUnlock(String password) {
		if (!isReady())
			return false;

		// The password is sent as given, with no trimming.
		handler.writeCipherCode(CipherCommand.UNLOCK + " " + password);
		return true;
	}

	/**
	 * Unlock permanently
	 * 
	 * @param password
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeForeverUnlock(String password) {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.UNLOCK_FOREVER + " " + password);
		return true;
	}

	/**
	 * write SN
	 * 
	 * @param SN
	 * @return true/false, true:success,false:fail
	 */
	public boolean writeSN(String SN) {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.WRITE_SN + " " + SN);
		return true;
	}

	/**
	 * pad SN to 26 hex digits with 'f', append its XOR checksum and "0000",
	 * and separate the bytes with spaces
	 * 
	 * @param SN
	 * @return format string
	 */
	public String formatSN(String SN) {
		// An SN longer than 26 characters gets no padding, and the checksum only reads the first
		// 26 characters.
		int length = SN.length();
		StringBuffer writeSN = new StringBuffer(32);
		writeSN.append(SN);
		for (int i = 0; i < 26 - length; i++) {
			writeSN.append("f");
		}

		int checkNum = 0;
		// This XORs the 13 hex bytes of the padded SN. Every pair must be valid hex, or parseInt
		// throws a NumberFormatException.
		for (int i = 0; i < 26; i += 2) {
			if (i == 0) {
				checkNum = Integer.parseInt(writeSN.substring(i, i + 2), 16);
			} else {
				checkNum = checkNum ^ Integer.parseInt(writeSN.substring(i, i + 2), 16);
			}
		}
		// Pads the checksum to two hex digits, so a checksum of 0x5 is written as "05".
		if (checkNum < 16) {
			writeSN.append(0);
		}

		writeSN.append(Integer.toHexString(checkNum)).append("0000");
		// This puts a space after every two characters, so the result ends with a trailing space.
		return writeSN.toString().replaceAll("..", "$0 ");
	}

	/**
	 * request cached magnetic card data
	 * 
	 * @return true/false , true:success,false:fail
	 */
	public boolean writeGetData() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.READ_CACHED_DATA);
		return true;
	}

	/**
	 * get pos battery status
	 * 
	 * @return true/false
	 */
	public boolean writeGetBattery() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.READ_BATTERY);
		return true;
	}

	/**
	 * get dukpt counter
	 * 
	 * @return true/false
	 */
	public boolean writeGetKSN() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.READ_KSN);
		return true;
	}

	/**
	 * reset IC state
	 * 
	 * @param type
	 *            slot type. {@link Settings#SLOT_IC}、
	 *            {@link Settings#SLOT_RF}、{@link Settings#SLOT_M1}
	 * 
	 * @return true/false
	 */
	public boolean writeReset(int type) {
		if (!isReady())
			return false;

		// The slot number is sent as a two-digit hex byte, so SLOT_RF becomes "05".
		handler.writeCipherCode(CipherCommand.IC_RESET + " " + toHexByte(type));
		return true;
	}

	/**
	 * turn off IC card
	 * 
	 * @param type
	 *            slot type: {@link Settings#SLOT_IC},
	 *            {@link Settings#SLOT_RF},{@link Settings#SLOT_M1}
	 * 
	 * @return true/false
	 */
	public boolean writeOff(int type) {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.IC_OFF + " " + toHexByte(type));
		return true;
	}

	public boolean writeICReset() {
		if (!isReady())
			return false;

		// writeReset repeats the readiness check that was already done here.
		return writeReset(SLOT_IC);
	}

	public boolean writeICRandom() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.IC_RANDOM);
		return true;
	}

	public boolean writeICEMV() {
		if (!isReady())
			return false;

		handler.writeCipherCode(CipherCommand.IC_EMV);
		return true;
	}

	public boolean writeICOff() {
		if (!isReady())
			return false;

		return writeOff(SLOT_IC);
	}

	public boolean writeAPDU(String command) {
		// Sends the APDU as plain write and plain read with an extra byte of 00.
		return writeAPDU(0x00, command);
	}

	public boolean writeAPDU(int encryptType, String command) {
		// The encryptType value goes into the length byte of the plain write, plain read command.
		return writeAPDU(Settings.APDU_WP_RP, encryptType, command);
	}

	/**
	 * send ADPU command to IC card
	 * 
	 * @param type
	 *            write type: {@link Settings#APDU_WP_RP},
	 *            {@link Settings#APDU_WP_R3DES},
	 *            {@link Settings#APDU_WP_RDUKPT},
	 *            {@link Settings#APDU_W3DES_R3DES},
	 *            {@link Settings#APDU_WDUKPT_RDUKPT}
	 *            operation
	 * @param encryptType
	 *            read specific card return encrypt type.
	 * @param command
	 * 
	 * @return true/false
	 */
	public boolean writeAPDU(int type, int encryptType, String command) {
		if (!isReady())
			return false;

		handler.writeCipherCode(buildApdu(type, encryptType, command));
		return true;
	}

	/**
	 * read sn from POS
	 * 
	 * @return sn string, If the return value is not null then success,otherwise
	 *         it fail.
	 */
	public String getSN() {
		if (!isReady())
			return null;

		return handler.getDataWithCipherCode(CipherCommand.READ_SN);
	}

	/**
	 * read battery from POS
	 * 
	 * @return battery string, If the return value is not null then success,otherwise
	 *         it fail.
	 */
	public String getBattery() {
		if (!isReady())
			return null;

		return handler.getDataWithCipherCode(CipherCommand.READ_BATTERY);
	}

	/**
	 * get ksn counter
	 * 
	 * @return ksn string, If the return value is not null then success,otherwise
	 *         it fail.
	 */
	public String getKSN() {
		if (!isReady())
			return null;

		return handler.getDataWithCipherCode(CipherCommand.READ_KSN);
	}

	/**
	 * reset IC card
	 * 
	 * @param type
	 *            slot, {@link Settings#SLOT_IC}、
	 *            {@link Settings#SLOT_RF}、{@link Settings#SLOT_M1}
	 * @return ic atr, or null when the device is not ready
	 */
	public String reset(int type) {
		if (!isReady())
			return null;

		// The readiness check was done above, so this goes straight to the handler and returns its
		// reply.
		return getDataWithCipherCode(CipherCommand.IC_RESET + " " + toHexByte(type));
	}

	/**
	 * turn off IC card
	 * 
	 * @param type
	 *            slot, {@link Settings#SLOT_IC}、
	 *            {@link Settings#SLOT_RF}、{@link Settings#SLOT_M1}
	 * @return device response, or null when the device is not ready
	 */
	public String off(int type) {
		if (!isReady())
			return null;

		return getDataWithCipherCode(CipherCommand.IC_OFF + " " + toHexByte(type));
	}

	/**
	 * reset IC card.<br>
	 * <I>Note:</I> {@link Settings#reset(int)} is same
	 * 
	 * @return ic atr, or null when the device is not ready
	 */
	public String icReset() {
		if (!isReady())
			return null;

		return reset(SLOT_IC);
	}

	/**
	 * get random num from ic card
	 * 
	 * @return random data, If the return value is not null then success,otherwise
	 *         return null.
	 */
	public String icRandom() {
		if (!isReady())
			return null;

		return getDataWithCipherCode(CipherCommand.IC_RANDOM);
	}

	/**
	 * read EMV info
	 * 
	 * @return EMV data, If the return value is not null then success,otherwise
	 *         return null.
	 */
	public String icEMV() {
		if (!isReady())
			return null;

		return getDataWithCipherCode(CipherCommand.IC_EMV);
	}

	public String icOff() {
		if (!isReady())
			return null;

		return off(SLOT_IC);
	}

	/**
	 * send APDU
	 * 
	 * @param command
	 *            hexadecimal string data, bytes separated by spaces
	 * 
	 *            <pre>
	 * eg:
	 * 
	 * value of command is 00 84 00 00 08
	 * 
	 *            </pre>
	 * 
	 * @return card return data, If the value is not null then success,otherwise
	 *         it fail.
	 */
	public String getDataWithAPDU(String command) {
		// Uses plain write and read, with a length byte of 00.
		return getDataWithAPDU(0x00, command);
	}

	/**
	 * read data with packet length, see details in {@link Settings#getDataWithCipherCode(String)}.
	 * 
	 * @param length
	 * @param command
	 */
	public String getDataWithAPDU(int length, String command) {
		return getDataWithAPDU(Settings.APDU_WP_RP, length, command);
	}

	/**
	 * send APDU with the given write type
	 * 
	 * @param type
	 * @param length
	 * @param command
	 * @return card return data, or null when the device is not ready
	 */
	public String getDataWithAPDU(int type, int length, String command) {
		if (!isReady())
			return null;

		return handler.getDataWithCipherCode(buildApdu(type, length, command));
	}

	/**
	 * build APDU command to ciphered command
	 * 
	 * @param type
	 *            write Type {@link Settings#APDU_WP_RP},
	 *            {@link Settings#APDU_WP_R3DES},
	 *            {@link Settings#APDU_WP_RDUKPT},
	 *            {@link Settings#APDU_W3DES_R3DES},
	 *            {@link Settings#APDU_WDUKPT_RDUKPT}
	 * @param length
	 * @param command
	 */
	private String buildApdu(int type, int length, String command) {
		StringBuffer retorna = new StringBuffer();
		// Each byte in the command takes three characters ("xx "), so (length+1)/3 gives the byte
		// count. For "00 84 00 00 08", that is (14+1)/3 = 5 bytes, and adding 4 gives 9.
		int tll = (command.trim().length() + 1) / 3 + 4;
		String tll_str = "";
		// A total of 255 or more is sent as "ff" followed by the remainder. For example, 300
		// becomes "ff 2d".
		if (tll >= 255) {
			tll_str = toHexByte(255) + " " + toHexByte(tll - 255);
		} else {
			tll_str = toHexByte(tll);
		}
		retorna.append(tll_str);
		if (type == Settings.APDU_WP_RP) {
			retorna.append(" 07 03 ");
		} else if (type == Settings.APDU_WP_R3DES) {
			retorna.append(" 07 08 ");
		} else if (type == Settings.APDU_WP_RDUKPT) {
			retorna.append(" 07 09 ");
		} else if (type == Settings.APDU_W3DES_R3DES) {
			retorna.append(" 07 04 ");
		} else if (type == Settings.APDU_WDUKPT_RDUKPT) {
			retorna.append(" 07 06 ");
		} else {
			// Any type outside the five APDU_* values is rejected before anything is sent.
			throw new IllegalArgumentException("Type invalid!");
		}
		// This inserts the caller's length or encryptType byte between the opcode and the APDU
		// byte count.
		retorna.append(toHexByte(length)).append(" ");
		// This field holds one byte, so the byte count is capped at 255 even when the command is
		// longer.
		int retorna_value = ((command.trim().length() + 1) / 3);
		if (retorna_value >= 255) {
			retorna_value = 255;
		}
		retorna.append(toHexByte(retorna_value)).append(" ").append(command.trim());
		return retorna.toString();
	}

	/**
	 * pos communicate
	 * 
	 * @param command
	 */
	public String getDataWithCipherCode(String command) {
		return handler.getDataWithCipherCode(command);
	}

	/**
	 * Open pin view
	 * 
	 * @param type
	 *            pin view compute type (choose one), {@link Settings#PIN_TYPE_PLAIN_TEXT}<br>
	 *            {@link Settings#PIN_TYPE_3DES} <br>
	 *            {@link Settings#PIN_TYPE_DUKPT}<br>
	 *            - plain text pin choose {@link Settings#PIN_TYPE_PLAIN_TEXT}<br>
	 *            - 3des-pin, choose {@link Settings#PIN_TYPE_3DES}<br>
	 *            - dukpt-pin, choose {@link Settings#PIN_TYPE_DUKPT}<br>
	 * @return device response
	 */
	public String pinOpen(int type) {
		// Only the three PIN_TYPE values are accepted. The second byte sent is always 00, and this
		// method does not check whether the device is ready.
		if(type != PIN_TYPE_PLAIN_TEXT && type != PIN_TYPE_3DES && type != PIN_TYPE_DUKPT) throw new IllegalArgumentException("Pin support plain text/3DES/DUKPT, plz use PIN_TYPE_PLAIN_TEXT/PIN_TYPE_3DES/PIN_TYPE_DUKPT");
		return getDataWithCipherCode(CipherCommand.PIN_OPEN + " " + toHexByte(type) + " " + toHexByte(0));
	}

	/**
	 * Close pin view
	 * 
	 * @return device response
	 */
	public String pinClose() {
		// Like the other PIN methods, this does not check isReady, so a null handler throws a
		// NullPointerException.
		return getDataWithCipherCode(CipherCommand.PIN_CLOSE);
	}

	/**
	 * empty cached pin
	 * 
	 * @return device response
	 */
	public String clearPinData() {
		return getDataWithCipherCode(CipherCommand.PIN_CLEAR);
	}

	/**
	 * read cached pin
	 * 
	 * @return pin text, or null when no pin data could be read
	 */
	public String getPinData() {
		String result = getDataWithCipherCode(CipherCommand.PIN_READ);
		// The reply is expected as "23 ff <len> <bytes...>". Each byte after the length is turned
		// into one character.
		if (result != null && result.startsWith("23 ff")) {
			String retorna_temp[] = result.split(" ");
			int int_iRetorna = 0;
			try {
				int_iRetorna = Integer.parseInt(retorna_temp[2], 16);
				// A length of zero or less means no PIN is cached.
				if (int_iRetorna <= 0) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
			StringBuffer pin = new StringBuffer();
			// The loop trusts the length byte. A reply shorter than that length throws an
			// ArrayIndexOutOfBoundsException, which is not caught here.
			for (int k = 0; k < int_iRetorna; k++) {
				pin.append((char)Integer.parseInt(retorna_temp[3+k],16));
			}
			return pin.toString();
		}
		return null;
	}

	/**
	 * Read the number of pin digits input
	 * 
	 * @return number of input
	 */
	public int getPinCount() {
		String result = getDataWithCipherCode(CipherCommand.PIN_COUNT);
		int iRetorna = 0;
		// A reply that starts with anything other than "01 ", or has a second field that does not
		// parse, gives a count of 0.
		if (result != null && result.startsWith("01 ")) {
			String retorna_temp[] = result.split(" ");
			try {
				iRetorna = Integer.parseInt(retorna_temp[1], 16);
			} catch (Exception e) {}
		}
		return iRetorna;
	}

	/**
	 * Pads single-digit values to two hex digits, so 5 becomes "05". Values above 255 give more
	 * than two digits, and negative values give eight.
	 */
	private static String toHexByte(int b) {
		String d = Integer.toHexString(b);
		return d.length() == 1 ? "0" + d : d;
	}

	/**
	 * Every write/get command returns false or null without sending anything when there is no
	 * handler or the device is off.
	 */
	private boolean isReady() {
		return handler != null && handler.isPowerOn();
	}
}
