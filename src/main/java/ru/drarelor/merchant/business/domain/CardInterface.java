package ru.drarelor.merchant.business.domain;

/**
 * How the card was read.
 */
public enum CardInterface {
    /**
     * Unknown is the only value.
     */
    Unknown
}
