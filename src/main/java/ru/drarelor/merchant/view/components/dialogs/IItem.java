package ru.drarelor.merchant.view.components.dialogs;

/**
 * An entry of a selection dialog: its id and the text shown for it.
 */
public interface IItem {
    /**
     * The id is what a chooser hands back; it need not equal the position.
     */
    int getId();

    String getText();
}
