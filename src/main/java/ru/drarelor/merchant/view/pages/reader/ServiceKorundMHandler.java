package ru.drarelor.merchant.view.pages.reader;

import android.app.Activity;

/**
 * Handler for the kmReader audio reader, whose service speaks the same messages as the symeVan
 * one.
 */
public class ServiceKorundMHandler extends ServiceSymeVanHandler {

    /**
     * Adds nothing; all messages are handled exactly as in ServiceSymeVanHandler.
     */
    public ServiceKorundMHandler(ICRBase icrBase, Activity activity) {
        super(icrBase, activity);
    }
}
