/*
 * Holds the string keys used to put and read intent extras. Each constant's value equals its name,
 * so a sender and a receiver must use the same constant. Changing a value breaks any caller,
 * inside or outside the app, that still sends the old key.
 */
package ru.drarelor.merchant.common;

/**
 * Keys of the intent extras passed between the screens and to external callers.
 */
public class Extras {
    public static final String authCode = "authCode";
    public static final String cardType = "cardType";
    public static final String confirmRefund = "confirmRefund";
    public static final String date = "date";
    public static final String dateTime = "dateTime";
    public static final String demo = "demo";
    public static final String deposit = "deposit";
    /**
     * Keys are case-sensitive exact strings, so desc and descfull are two distinct extras.
     */
    public static final String desc = "desc";
    public static final String descfull = "descfull";
    public static final String goHome = "goHome";
    public static final String hideKeyBoard = "hideKeyBoard";
    public static final String isLocalFiscalization = "isLocalFiscalization";
    public static final String lastDigits = "lastDigits";
    public static final String notMatch = "notMatch";
    public static final String offlineNumber = "offlineNumber";
    public static final String payment = "payment";
    public static final String paymentId = "paymentId";
    public static final String paymentType = "paymentType";
    public static final String receipt = "receipt";
    public static final String reportType = "reportType";
    public static final String sum = "sum";
    public static final String time = "time";
    public static final String track = "track";
    public static final String type = "type";
    public static final String updateAvailable = "updateAvailable";
}
