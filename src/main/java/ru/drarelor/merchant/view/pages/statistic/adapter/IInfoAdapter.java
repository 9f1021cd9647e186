package ru.drarelor.merchant.view.pages.statistic.adapter;

import android.view.View;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * A detail box on the payment info screen: it draws itself from a detail response and hands taps
 * on its payment link to the given listener.
 */
public interface IInfoAdapter {
    /**
     * Called with the detail response; onClick only registers the listener.
     */
    void init(ResponseBase responseBase);

    void onClick(View.OnClickListener listener);
}
