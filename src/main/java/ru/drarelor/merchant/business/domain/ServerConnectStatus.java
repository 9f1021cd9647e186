package ru.drarelor.merchant.business.domain;

/**
 * State of the server connection.
 */
public enum ServerConnectStatus {
    /**
     * Unknown is the only value.
     */
    Unknown
}
