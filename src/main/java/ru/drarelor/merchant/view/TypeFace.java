package ru.drarelor.merchant.view;

/**
 * Kind of the merchant stored after SMS activation: a private person (fiz) or a company (ur).
 */
public class TypeFace {
    /**
     * Compare with equals, because the value comes back from storage as a string.
     */
    public static final String fiz = "fiz";
    public static final String ur = "ur";
}
