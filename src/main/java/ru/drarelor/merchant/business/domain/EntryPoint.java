package ru.drarelor.merchant.business.domain;

/**
 * Where a flow was started from: the app's own screens or an external API.
 */
public enum EntryPoint {
    /**
     * Three sources: UI for the app's own screens, API2 and API3 for external calls.
     */
    UI, API2, API3
}
