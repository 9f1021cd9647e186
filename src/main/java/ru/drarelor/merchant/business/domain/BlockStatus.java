package ru.drarelor.merchant.business.domain;

/**
 * Whether payments of a kind are allowed or blocked.
 */
public enum BlockStatus {
    /**
     * Only two states exist. There is no value for an unknown status.
     */
    Allowed, Blocked
}
