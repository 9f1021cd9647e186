package ru.drarelor.merchant;

/**
 * Gives each build's drawables for the payment history tabs.
 */
public interface IDrawableMapper {
    /**
     * Each method returns a drawable resource id for one tab.
     */
    int getTabApproveSelector();
    int getTabDeclinedSelector();
    int getTabVoidedSelector();
}
