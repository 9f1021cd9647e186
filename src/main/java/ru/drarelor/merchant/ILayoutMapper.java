package ru.drarelor.merchant;

import android.content.Context;

import ru.drarelor.merchant.view.pages.statistic.StatisticType;

/**
 * Gives each build's layouts for the payment lists and the card reader screen.
 */
public interface ILayoutMapper {
    int getPaymentsApproved();
    int getPaymentsVoided();
    int getPaymentsDeclined();
    int getPaymentsRefunds();
    int getPaymentsChargeback();
    /**
     * Unlike the other layouts, this one is chosen with a context.
     */
    int getCardReader(Context context);
    int getByType(StatisticType type);
}
