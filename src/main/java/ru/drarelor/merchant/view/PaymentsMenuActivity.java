/*
 * History menu screen: create() wires three entries of the payments_menu layout to navigation. The
 * first opens the payment type menu, and the other two open the payments list for the refunds or
 * chargeback StatisticType. The base screen gets the layout, title and activity through the
 * overridden hooks.
 */
package ru.drarelor.merchant.view;

import android.app.Activity;
import android.view.View;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

/**
 * History menu: the payments of a day in tabs, the refunds and the chargebacks.
 */
public class PaymentsMenuActivity extends AActivity {

    @Override
    protected void create() {
        // Each listener passes this activity to ViewLocator, which performs the navigation.
        findViewById(R.id.paymentsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewLocator.goToPaymentTypeMenu(getActivity());
            }
        });
        findViewById(R.id.refundsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewLocator.goToPayments(getActivity(), StatisticType.refunds);
            }
        });
        findViewById(R.id.chargebackMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewLocator.goToPayments(getActivity(), StatisticType.chargeback);
            }
        });
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.payments_menu;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.history);
    }
}
