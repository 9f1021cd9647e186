package ru.drarelor.merchant.view;

import android.app.Activity;
import android.widget.TextView;

import ru.drarelor.merchant.utils.Settings;

/**
 * Fills the title bar of a screen.
 */
public class ViewBuilder {

    /**
     * Shows the title, or the stored company name when the screen gives none.
     */
    public static void updateTitle(TextView caption, Activity activity, String title, Settings settings) {
        // Only null falls back to the company name. An empty title is shown empty.
        caption.setText(title != null ? title : settings.getCompany());
    }
}
