package ru.drarelor.merchant.business.domain;

/**
 * Whether the payment needs a signature.
 */
public enum SignatureRequirement {
    /**
     * Unknown is the only value.
     */
    Unknown
}
