package ru.drarelor.merchant.view.components.fields;

/**
 * Gets the whole text of a code field after each change.
 */
public interface OnCodeInputListener {
    /**
     * Gets the full current text, possibly empty, after each edit.
     */
    void onChanged(String value);
}
