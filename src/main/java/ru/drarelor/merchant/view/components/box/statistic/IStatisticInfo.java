package ru.drarelor.merchant.view.components.box.statistic;

import ru.drarelor.merchant.view.pages.statistic.StatisticType;

/**
 * Header of a payments list: the day with count and total, or a single line of text.
 */
public interface IStatisticInfo {
    /**
     * datetime is in milliseconds.
     */
    void setValue(StatisticType type, int count, double price, long datetime);

    void setValue(String value);
}
