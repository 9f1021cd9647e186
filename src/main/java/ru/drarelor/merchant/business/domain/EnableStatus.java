package ru.drarelor.merchant.business.domain;

/**
 * Whether a feature is switched on.
 */
public enum EnableStatus {
    Enabled, Disabled
}
