package ru.drarelor.merchant.business.domain;

/**
 * Whether a device was configured.
 */
public enum ConfigureResult {
    /**
     * Only two results exist.
     */
    Configured, NotConfigured
}
