/*
 * Gives the shared merchant code its layout resource ids. Every payment-list kind shares the
 * payments layout, and the card reader uses reader_act. getByType sends a statistic type to the
 * matching per-kind getter, so giving one kind its own layout needs only that getter changed.
 */
package ru.telvoro.mpos;

import android.content.Context;

import ru.drarelor.merchant.ILayoutMapper;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

public class LayoutMapper implements ILayoutMapper {

    public LayoutMapper() {
    }

    @Override
    public int getPaymentsApproved() {
        return R.layout.payments;
    }

    @Override
    public int getPaymentsVoided() {
        return R.layout.payments;
    }

    @Override
    public int getPaymentsDeclined() {
        return R.layout.payments;
    }

    @Override
    public int getPaymentsRefunds() {
        return R.layout.payments;
    }

    @Override
    public int getPaymentsChargeback() {
        return R.layout.payments;
    }

    @Override
    public int getCardReader(Context context) {
        // The context is ignored, so the same reader layout is returned every time.
        return R.layout.reader_act;
    }

    @Override
    public int getByType(StatisticType type) {
        // Unmatched types, including null, fall through to the approved layout. Calling equals on
        // the constant keeps a null type from throwing.
        return StatisticType.refunds.equals(type) ? getPaymentsRefunds() :
                StatisticType.chargeback.equals(type) ? getPaymentsChargeback() :
                        StatisticType.declined.equals(type) ? getPaymentsDeclined() :
                                StatisticType.voided.equals(type) ? getPaymentsVoided() : getPaymentsApproved();
    }
}
