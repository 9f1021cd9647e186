/*
 * Sorts payments newest first by their dateTime.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.Comparator;

/**
 * Orders payments newest first.
 */
public class PaymentListComparator implements Comparator<Payment> {
    @Override
    public int compare(Payment a, Payment b) {
        // Comparing b to a reverses the natural order. b.dateTime must not be null.
        return b.dateTime.compareTo(a.dateTime);
    }
}
