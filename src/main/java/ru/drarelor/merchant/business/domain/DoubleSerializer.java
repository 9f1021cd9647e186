package ru.drarelor.merchant.business.domain;

/**
 * Writes a coordinate with a decimal point whatever the locale.
 */
public class DoubleSerializer {
    public static String serialize(Double value) {
        // String.valueOf ignores the locale, e.g. 55.75 gives "55.75". A null value gives "null".
        return String.valueOf(value);
    }
}
