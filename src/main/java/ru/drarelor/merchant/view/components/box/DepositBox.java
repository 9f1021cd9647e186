package ru.drarelor.merchant.view.components.box;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.SystemTools;

/**
 * Box for the cash tendered: holds the field for it and shows the change due against the
 * payment sum of the screen's intent.
 */
public class DepositBox extends LinearLayout {

    private TextView changeView;

    public DepositBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the inflated children, so it shows last in the box.
        changeView = new TextView(getContext());
        addView(changeView);
    }

    /// Puts the focus on the field inside the box
    public void focus() {
        requestFocus();
    }

    /// Shows the change for the given cash tendered
    public void setAmount(double deposit) {
        // The context must be an Activity. A missing sum counts as 0, so 1000 tendered against
        // 750.5 shows "249,50".
        double change = deposit - ((Activity) getContext()).getIntent().getDoubleExtra(Extras.sum, 0);
        // Zero or negative change shows nothing.
        changeView.setText(change > 0 ? SystemTools.doubleFormat(change) + " " + getContext().getString(R.string.r) : "");
    }
}
