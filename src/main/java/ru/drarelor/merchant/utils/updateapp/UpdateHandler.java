package ru.drarelor.merchant.utils.updateapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import ru.drarelor.merchant.common.Extras;

/**
 * Receives the update check's answer. When a newer build exists ("ok") the screen's intent gets
 * Extras.updateAvailable, so the next screen shows the update dialog; then done() is called
 * whatever the answer.
 */
public abstract class UpdateHandler extends Handler {

    protected Activity activity;

    public UpdateHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the presence of "ok" counts, not its value.
        if (msg.getData().containsKey("ok"))
            activity.getIntent().putExtra(Extras.updateAvailable, true);
        // Runs for every answer, after the extra is set.
        done();
    }

    public abstract void check4Update();

    public abstract void done();
}
