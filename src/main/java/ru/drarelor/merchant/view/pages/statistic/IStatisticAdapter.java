package ru.drarelor.merchant.view.pages.statistic;

import java.util.List;

import ru.drarelor.merchant.business.domain.statistic.Payment;

/**
 * A list adapter that can be refilled with one day's payments.
 */
public interface IStatisticAdapter {
    /**
     * Replaces what the list shows; callers pass the payments of one day.
     */
    void setData(List<Payment> payments);
}
