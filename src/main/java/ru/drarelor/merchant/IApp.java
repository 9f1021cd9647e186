package ru.drarelor.merchant;

import android.app.Activity;

import ru.drarelor.merchant.view.AActivity;

/**
 * What the screens need from the application: the build's class and layout mappers, the stack
 * of open activities and the inactivity killer.
 */
public interface IApp {
    IIntentCreator getIIntentCreator();
    IDrawableMapper getIDrawableMapper();
    ILayoutMapper getILayoutMapper();
    String getTrackId();

    void addToStack(Activity activity);
    /**
     * Finishes every stacked activity except the given one (which may be null).
     */
    void kill(Activity activity);

    void startScheduleKiller(AActivity activity);
    /**
     * Same as the one-argument form, with the live time given by the caller.
     */
    void startScheduleKiller(AActivity activity, long liveTime);
    void stopScheduleKiller(AActivity activity);
    /**
     * Records a touch for the inactivity killer.
     */
    void updateTouchTime();
}
