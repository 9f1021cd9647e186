package ru.drarelor.merchant.view.components.box;

/**
 * Action run when the user confirms the value typed in a box (Enter key).
 */
public interface OnAction {
    /**
     * Gets the box's current text.
     */
    void onExecute(String value);
}
