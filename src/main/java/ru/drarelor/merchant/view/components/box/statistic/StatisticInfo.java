/*
 * Statistic summary line. setValue with type, count, price and timestamp fills a coloured date
 * caption and a price description. setValue with a plain string hides the date and shows only the
 * text.
 */
package ru.drarelor.merchant.view.components.box.statistic;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;
import ru.drarelor.merchant.view.pages.statistic.StatisticTypeConverter;

public class StatisticInfo extends LinearLayout implements IStatisticInfo{
    public StatisticInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView dateView;
    private TextView priceView;


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.statistic_info_box, this);
        setupViewItems();
    }

    private void setupViewItems() {
        dateView = (TextView) findViewById(R.id.dateView);
        priceView = (TextView) findViewById(R.id.priceView);
    }

    @Override
    public void setValue(StatisticType type, int count, double price, long datetime) {
        // The date is coloured through an HTML font tag whose colour comes from a string resource,
        // and it is prefixed with the za string; fromHtml turns the markup into styled text.
        String dateTimeString = SystemTools.formatDate3(datetime);
        dateView.setText(Html.fromHtml(
                    "<font color='" + getContext().getString(R.string.default_text_lighting) + "'>" +
                            getContext().getString(R.string.za) + " " + dateTimeString + "</font>"), TextView.BufferType.SPANNABLE
        );
        dateView.setVisibility(VISIBLE);
        // StatisticTypeConverter builds the text from type, count and price using this view's
        // context for resources.
        priceView.setText(StatisticTypeConverter.getDescription(getContext(), type, count, price));
        priceView.setVisibility(VISIBLE);
    }

    @Override
    public void setValue(String value) {
        // GONE, unlike INVISIBLE, frees the date view's space in the layout.
        dateView.setVisibility(GONE);
        priceView.setText(value);
    }

}
