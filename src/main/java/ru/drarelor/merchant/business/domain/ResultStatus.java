/*
 * Four fixed status texts. Because they are Strings, compare them with equals, not ==.
 */
package ru.drarelor.merchant.business.domain;

public class ResultStatus {
    public static final String SUCCESS = "Success";
    public static final String ERROR = "Error";
    public static final String WARNING = "Warning";
    public static final String FAILED = "Failed";
}
