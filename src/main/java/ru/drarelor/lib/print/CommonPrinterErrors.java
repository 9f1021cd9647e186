/*
 * Defines negative printer error codes, each with a Russian message for the user, and maps a code
 * to its message.
 */
package ru.drarelor.lib.print;

public class CommonPrinterErrors {

	/**
	 * The known codes are negative and distinct, so each one matches exactly one switch case;
	 * EC_UNKNOWN has no case of its own and reaches default.
	 */
	public static final int EC_DISABLED = -99998;
	public static final int EC_EXECUTION_ERROR = -99997;
	public static final int EC_NEED_CONFIGURATION = -99996;
	public static final int EC_NEED_CLOSE_SESSION = -99995;
	public static final int EC_HARDWARE = -99994;
	public static final int EC_UNKNOWN = -99999;

	public static final String EM_DISABLED = "Работа с принтером в приложении невозможна";
	public static final String EM_EXECUTION_ERROR = "Ошибка выполнения запроса";
	public static final String EM_NEED_CONFIGURATION = "Необходимо настроить принтер";
	public static final String EM_NEED_CLOSE_SESSION = "Необходимо закрыть смену";
	public static final String EM_HARDWARE = "Ошибка связи";
	public static final String EM_UNKNOWN = "Неизвестная ошибка";

	/**
	 * Returns the message paired with a known code; any other value, such as zero or EC_UNKNOWN,
	 * gets EM_UNKNOWN.
	 */
	public static String getErrorDescription(int errorCode){
		switch (errorCode) {
		case EC_DISABLED:
			return EM_DISABLED;
		case EC_EXECUTION_ERROR:
			return EM_EXECUTION_ERROR;
		case EC_NEED_CONFIGURATION:
			return EM_NEED_CONFIGURATION;
		case EC_NEED_CLOSE_SESSION:
			return EM_NEED_CLOSE_SESSION;
		case EC_HARDWARE:
			return EM_HARDWARE;
		default:
			return EM_UNKNOWN;
		}
	}
	
}
