/*
 * Custom view that shows one payment's detail as labelled rows inside the mainBox container of
 * pay_info_view. When built in code, the constructor loads that content itself; when inflated from
 * XML, the framework's onFinishInflate call does it. init clears old rows and fills new ones from
 * a PaymentDetailResponse. No click listener is used.
 */
package ru.telvoro.mpos.view.pages.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.telvoro.mpos.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetail;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailResponse;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.pages.statistic.adapter.IInfoAdapter;

public class InfoAdapter extends LinearLayout implements IInfoAdapter {

    public InfoAdapter(Context context) {
        super(context);
        // A view built in code gets no onFinishInflate call from the framework, so it is called
        // here. Without it, mainBox would be missing and init would fail on a null container.
        onFinishInflate();
    }

    public InfoAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        // Needs an Activity context for its layout inflater; any other context throws
        // ClassCastException.
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.pay_info_view, this);

    }

    /**
     * The listener is discarded, because none of this view's rows takes one.
     */
    @Override
    public void onClick(OnClickListener listener) {

    }

    @Override
    public void init(ResponseBase responseBase) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.mainBox);
        // Removing earlier rows lets init be called again for another payment without duplicating
        // the list.
        if (ll.getChildCount() > 0) {
            ll.removeAllViews();
        }
        // Only a PaymentDetailResponse is accepted; any other response type fails the cast.
        PaymentDetail p = ((PaymentDetailResponse) responseBase).paymentDetail;

        ll.addView(Builder.create(getContext(), getContext().getString(R.string.payment_id), p.id, false));
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.date_time), SystemTools.formatDateTime("dd.MM.yyyy, HH:mm", p.dateTime), false));
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.status), p.status, true));

        // The reason row is added only for a non-null, non-empty reason, so the list holds six or
        // seven rows.
        if (p.reason != null && p.reason.length() > 0) {
            ll.addView(Builder.create(getContext(), getContext().getString(R.string.reason), p.reason, false));
        }

        ll.addView(Builder.create(getContext(), getContext().getString(R.string.operation_sum), SystemTools.doubleFormat(p.amount) + " " + getContext().getString(R.string.r), false));

        // A missing address becomes an empty buyer row rather than being omitted.
        if (p.customerAddress != null) {
            ll.addView(Builder.createContact(getContext(), getContext().getString(R.string.buyer), p.customerAddress));
        } else {
            ll.addView(Builder.createContact(getContext(), getContext().getString(R.string.buyer), ""));
        }
        // A null description shows the not_specified text.
        ll.addView(Builder.create(getContext(), getContext().getString(R.string.desc), p.description == null ? getContext().getString(R.string.not_specified) : p.description, false));

    }
}
