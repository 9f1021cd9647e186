package ru.drarelor.merchant.view.async;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.business.domain.ResponseBase;

/// Асинхронный фоновый сервис
public abstract class AAsyncContext extends IntentService implements IAsync {

    protected PostMessageTask task;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    protected AAsyncContext(String name) {
        // The name is passed to IntentService for its worker thread.
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // если задача ещё выполняется -- отменяем её
        if ((task != null) && (!task.getStatus().equals(AsyncTask.Status.FINISHED)))
            task.cancel(false);

        return super.onUnbind(intent);
    }

    @Override
    public void execute(Object... param) {
        // запускаем задачу с переданными параметрами
        task = new PostMessageTask(this, getApplicationContext(), (AppBase) getApplication());
        task.execute(param);
    }

    /// Проверить, успешен ли ответ
    /// response - объект ответа запроса
    /// возвращает - признак того, что код ответа означает успех
    @Override
    public boolean checkResult(ResponseBase response) {
        // response.result must be non-null; there is no guard here. Queued-for-later also counts
        // as success.
        return APIResult.success.code == response.result.code
                || APIResult.success_put_to_queue.code == response.result.code;
    }
}
