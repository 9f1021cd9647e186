package ru.drarelor.merchant.view.components.box;

/**
 * Called when the value of a box has changed to a valid one.
 */
public interface OnChange {
    /**
     * Only called for a valid value.
     */
    void change();
}
