/*
 * Custom view that shows a refund's detail as labelled rows, laid out like the chargeback view but
 * reading the refundModel of a RefundDetailResponse and its refundReason. After inflation it loads
 * pay_info_view into itself, and each init call rebuilds the mainBox rows. The payment id row gets
 * whatever listener onClick stored, so that call has to precede init to take effect.
 */
package ru.telvoro.mpos.view.pages.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.telvoro.mpos.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.RefundBack;
import ru.drarelor.merchant.business.domain.statistic.RefundDetailResponse;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.pages.statistic.adapter.IInfoAdapter;

public class RefundInfoAdapter extends LinearLayout implements IInfoAdapter {


    /**
     * Listener for the payment id row; null until onClick stores one.
     */
    private OnClickListener click;

    /**
     * With only the XML constructor, content loading depends on the framework calling
     * onFinishInflate during layout inflation.
     */
    public RefundInfoAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        // Casting the context to Activity means only an Activity-hosted view works; other contexts
        // throw ClassCastException.
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pay_info_view, this);

    }

    @Override
    public void init(ResponseBase responseBase) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.mainBox);
        // Stale rows from an earlier init are removed so the list shows only the current refund.
        if (ll.getChildCount() > 0) {
            ll.removeAllViews();
        }
        // The response must be a RefundDetailResponse, otherwise the cast throws
        // ClassCastException.
        RefundBack refund = ((RefundDetailResponse) responseBase).refundModel;

        ll.addView(Builder.create(getContext(), getContext().getString(R.string.refund_id), refund.id, false));
        // Passing the stored listener lets the payment id row react to taps; if onClick was never
        // called, null is passed.
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.payment_id), refund.paymentId, click));
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.date_time), SystemTools.formatDateTime("dd.MM.yyyy, HH:mm", refund.dateTime), false));

        // The sum is shown as the formatted amount followed by a space and the currency string.
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.refund_sum), SystemTools.doubleFormat(refund.paymentAmount) + " " + getContext().getString(R.string.r), false));

        // Without an address the buyer row is still added, with empty text.
        if (refund.customerAddress != null) {
            ll.addView(Builder.createContact(getContext(), getContext().getString(R.string.buyer), refund.customerAddress));
        } else {
            ll.addView(Builder.createContact(getContext(), getContext().getString(R.string.buyer), ""));
        }
        // Null description or refund reason shows not_specified instead; empty strings pass
        // through unchanged.
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.desc), refund.description == null ? getContext().getString(R.string.not_specified) : refund.description, false));

        ll.addView(Builder.create(getContext(), getContext().getString(R.string.reason_back), refund.refundReason == null ? getContext().getString(R.string.not_specified) : refund.refundReason, false));

    }

    @Override
    public void onClick(OnClickListener listener) {
        this.click = listener;
    }
}
