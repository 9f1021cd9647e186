/*
 * Binds payments to rows of the statistics list. setData replaces the whole contents with the
 * given list. getView fills each row with time, description and amount plus the currency string,
 * shows the time in red for alert payments, and gives emergency payments a pink background.
 */
package ru.drarelor.merchant.view.pages.statistic;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.statistic.Payment;
import ru.drarelor.merchant.utils.SystemTools;

public class StatisticAdapter extends ArrayAdapter<Payment> implements IStatisticAdapter {
    private final LayoutInflater inflater;

    public StatisticAdapter(Context context) {
        // The resource passed to super is not used for rows, since getView inflates payment_item
        // itself.
        super(context, android.R.layout.simple_list_item_2);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void setData(List<Payment> payments) {
        // Clearing first makes each call replace the data. A null list leaves the adapter empty.
        clear();
        if (payments != null) {
            for (Payment payment : payments) {
                add(payment);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Rows are recycled, so both colour branches below set a value explicitly. Otherwise a
        // reused row would keep the previous payment's colours.
        if (convertView == null) {
            view = inflater.inflate(R.layout.payment_item, parent, false);
        } else {
            view = convertView;
        }

        ((TextView) view.findViewById(R.id.textViewTime)).setText(SystemTools.formatTime(getItem(position).dateTime));

        if (getItem(position).alert) {
            ((TextView) view.findViewById(R.id.textViewTime)).setTextColor(Color.parseColor("#ff0000"));
        } else {
            ((TextView) view.findViewById(R.id.textViewTime)).setTextColor(Color.parseColor("#000000"));
        }

        ((TextView) view.findViewById(R.id.textViewDescription)).setText(getItem(position).description);
        ((TextView) view.findViewById(R.id.textViewAmount)).setText(SystemTools.doubleFormat(getItem(position).amount) + " " + getContext().getString(R.string.r));

        if (getItem(position).isEmergency) {
            view.setBackgroundColor(Color.parseColor("#ffafaf"));
        } else {
            // Emergency rows get a pink background, and all other rows reset to transparent.
            view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }

        return view;
    }
}
