/*
 * Fixed string labels for app actions, where each constant's value equals its own name.
 */
package ru.drarelor.merchant.utils.ga;

public class GAActions {
    public static final String READER_STARTING = "READER_STARTING";
    public static final String APP_STARTING = "APP_STARTING";
    public static final String REGISTRATION = "REGISTRATION";
    public static final String ACTIVATION = "ACTIVATION";
    public static final String OPERATION = "OPERATION";
    public static final String UPLOAD_SIGNATURE = "UPLOAD_SIGNATURE";
}
