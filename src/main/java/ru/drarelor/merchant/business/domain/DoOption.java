package ru.drarelor.merchant.business.domain;

/**
 * Whether a step is to be done.
 */
public enum DoOption {
    Do, DoNot
}
