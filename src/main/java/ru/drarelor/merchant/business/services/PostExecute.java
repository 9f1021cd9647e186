package ru.drarelor.merchant.business.services;

/**
 * A step run after a successful server reply, before it is reported as success.
 */
public interface PostExecute {
    /**
     * It returns nothing and declares no checked exception, so it can only signal a failure by
     * throwing.
     */
    void execute();
}
