package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.R;

/**
 * Card types and their pictures.
 */
public class CardType {
    public static int getImageResource(int cardType) {
        // Every card type gets the same drawable.
        return R.drawable.card;
    }
}
