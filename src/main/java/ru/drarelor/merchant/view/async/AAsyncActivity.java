package ru.drarelor.merchant.view.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.ALocationActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.notify.Notify;

/// Асинхронный Activity
public abstract class AAsyncActivity extends ALocationActivity implements IAsync {

    /**
     * Only the most recently started task is held; starting another replaces the reference without
     * cancelling the earlier one.
     */
    protected PostMessageTask task;

    protected Context activity;

    /// Признак блокировки интерфейса
    protected boolean processFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Cached once here so subclasses can use it before any request is started.
        activity = getActivity();
    }


    @Override
    protected void onPause() {
        // если активность закрывается, отменяем задачу
        if (isFinishing() && task != null) {
            // Interrupting cancel is used only when the activity is really finishing, so a pause
            // for rotation or backgrounding leaves the request running.
            task.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void finish() {
        // The task is cancelled after the activity has finished, with no interrupt, so a request
        // already in flight can complete its network step.
        super.finish();

        // если задача ещё выполняется -- отменяем её
        if ((task != null) && (!task.getStatus().equals(AsyncTask.Status.FINISHED)))
            task.cancel(false);
    }

    @Override
    public void execute(Object... param) {
        // запускаем задачу с переданными параметрами
        task = new PostMessageTask(this, getActivity(), ((AppBase) getApplication()));
        task.execute(param);
    }

    /// Выполнить действия после обработки ответа с ошибкой
    /// response - объект ответа запроса
    @Override
    public void errorResult(ResponseBase response) {
        errorResult(response, null);
    }

    /// Выполнить действия после обработки ответа с ошибкой
    /// response - объект ответа запроса
    /// messageHandler - обработчик действия после нажатия "ОК" на сообщении
    public void errorResult(ResponseBase response, Handler messageHandler) {

        // проверка на обновление ключа
        if (response.result != null && APIResult.need_reactivation.code == response.result.code) {
            // Reactivation takes priority over any handler: messageHandler is not notified in this
            // branch.
            ViewLocator.goToActivation(getActivity(), false);
        } else
            // если в EntryPoint API3, то не показываем диалоговое окно с ошибкой
            if (def.entryPoint == EntryPoint.API3) {
                // если установлен обработчик, возвращаем нужное сообщение с его помощью
                if (messageHandler != null) {
                    // In API3 mode no dialog is shown, so the handler is signalled directly with
                    // message 0; with no handler the error is silently dropped.
                    messageHandler.sendEmptyMessage(0);
                }
            } else {
                // показываем сообщение с текстом ошибки
                Alert.show(getString(R.string.error),
                        (response.result != null)
                                ? response.result.text
                                : getString(R.string.unknown_error),
                        getString(R.string.ok),
                        messageHandler, getActivity());
            }
    }

    /// Выполнить действия после обработки ответа с системной ошибкой
    /// response - объект ответа запроса
    @Override
    public void faultResult(ResponseBase response) {
        Logger.log("got faultResult in " + getActivity().getClass().getName());
        // The response is not inspected; only a generic notice is shown.
        Notify.show(getApplicationContext(), "fault");
    }

    /// Проверить, успешен ли ответ
    /// response - объект ответа запроса
    /// возвращает - признак того, что код ответа означает успех
    @Override
    public boolean checkResult(ResponseBase response) {
        Logger.log("AAsyncActivity - checkResult");
        if (response.result == null) {
            // A null result is not a success, so the answer goes on to errorResult.
            Logger.log("fuck fuck response.result is null");
        }
        // Queued-for-later counts as success here, unlike the fragment variant which accepts only
        // plain success.
        return response.result != null && (APIResult.success.code == response.result.code
                || APIResult.success_put_to_queue.code == response.result.code);
    }

    /// Признак обработки запроса
    @Override
    public boolean isInProgress() {
        return task != null && task.isInProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle oldState) {
        // Detach after saving state so the application stops routing results to an instance that
        // may be destroyed; attach is restored in onRestoreInstanceState.
        super.onSaveInstanceState(oldState);
        ((AppBase) getApplication()).detach(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        ((AppBase) getApplication()).attach(this);
    }
}
