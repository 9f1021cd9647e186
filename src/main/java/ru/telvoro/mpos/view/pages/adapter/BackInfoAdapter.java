/*
 * Custom view that shows a chargeback claim's detail as a column of labelled rows. Once inflated,
 * it loads pay_info_view into itself. init then clears the mainBox container and refills it from a
 * ChargebackDetailResponse. The payment id row takes the listener given to onClick, so onClick
 * must come before init; a later call does not reach rows already built.
 */
package ru.telvoro.mpos.view.pages.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.telvoro.mpos.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.ChargebackDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.RefundBack;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.pages.statistic.adapter.IInfoAdapter;

public class BackInfoAdapter extends LinearLayout implements IInfoAdapter {

    /**
     * Listener passed to the payment id row; it stays null until onClick is called.
     */
    private OnClickListener click;

    /**
     * This is the only constructor and it needs XML attributes, so content is loaded by the
     * framework's onFinishInflate call during layout inflation.
     */
    public BackInfoAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        // The context is cast to Activity to reach its layout inflater, so a non-Activity context
        // throws ClassCastException.
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pay_info_view, this);

    }


    @Override
    public void init(ResponseBase responseBase) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.mainBox);
        // Clearing first makes repeated init calls replace the rows instead of appending a second
        // set.
        if (ll.getChildCount() > 0) {
            ll.removeAllViews();
        }
        // The response must be a ChargebackDetailResponse, or the cast throws ClassCastException.
        RefundBack back = ((ChargebackDetailResponse) responseBase).back;

        ll.addView(Builder.create(getContext(), getContext().getString(R.string.claim_id), back.id, false));
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.payment_id), back.paymentId, click));
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.date_time), SystemTools.formatDateTime("dd.MM.yyyy, HH:mm", back.dateTime), false));

        // The amount text is the formatted number, a space, then the currency string R.string.r.
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.claim_sum), SystemTools.doubleFormat(back.paymentAmount) + " " + getContext().getString(R.string.r), false));

        // A null address still yields a buyer row with empty text, so the row layout stays the
        // same.
        if (back.customerAddress != null) {
            ll.addView(Builder.createContact(getContext(), getContext().getString(R.string.buyer), back.customerAddress));
        } else {
            ll.addView(Builder.createContact(getContext(), getContext().getString(R.string.buyer), ""));
        }
        // Null description and reason fall back to the not_specified string; an empty string is
        // shown as it is.
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.desc), back.description == null ? getContext().getString(R.string.not_specified) : back.description, false));

        ll.addView(Builder.create(getContext(), getContext().getString(R.string.reason_back), back.chargebackReason == null ? getContext().getString(R.string.not_specified) : back.chargebackReason, false));

    }

    @Override
    public void onClick(OnClickListener listener) {
        this.click = listener;
    }
}
