package ru.drarelor.merchant.view.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * Runs IAsync.sendToService in the background and hands the answer to the owner: null goes to
 * faultResult, an answer passing checkResult to successResult, any other to errorResult. The task
 * is registered with the application while it runs, so a recreated activity can take it over.
 */
public class PostMessageTask extends AsyncTask<Object, Void, ResponseBase> {

    private IAsync owner;
    private final AppBase app;
    private boolean inProgress;

    public PostMessageTask(IAsync owner, Context context, AppBase app) {
        this.owner = owner;
        this.app = app;
        // Registered from construction until it finishes or is cancelled.
        app.addTask(context, this);
    }

    /// Sets the activity that gets the answer (null while it is being recreated)
    public void setActivity(Activity activity) {
        // The activity must implement IAsync, or the cast throws. Null passes.
        owner = (IAsync) activity;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    protected void onPreExecute() {
        inProgress = true;
        // Runs on the main thread before the background work starts.
        owner.showProgress();
    }

    @Override
    protected ResponseBase doInBackground(Object... params) {
        return owner.sendToService(params);
    }

    @Override
    protected void onPostExecute(ResponseBase response) {
        inProgress = false;
        // The task is removed before dispatch, even when no owner is set.
        app.removeTask(this);
        // An answer that arrives while no owner is set is dropped.
        if (owner == null)
            return;
        owner.dismissProgress();
        if (response == null)
            owner.faultResult(null);
        else if (owner.checkResult(response))
            owner.successResult(response);
        else
            owner.errorResult(response);
    }

    @Override
    protected void onCancelled() {
        inProgress = false;
        app.removeTask(this);
        if (owner != null)
            owner.dismissProgress();
    }
}
