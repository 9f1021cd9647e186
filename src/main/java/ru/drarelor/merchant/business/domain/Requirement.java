package ru.drarelor.merchant.business.domain;

/**
 * Whether a feature is required, optional or not offered.
 */
public enum Requirement {
    /**
     * Three levels, from required to not offered.
     */
    Mandatory, Optional, Unavailable
}
