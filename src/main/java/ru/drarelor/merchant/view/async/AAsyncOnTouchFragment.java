package ru.drarelor.merchant.view.async;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.notify.Notify;

/// Асинхронный Fragment
/// с возможностью обработки событий тача
public abstract class AAsyncOnTouchFragment extends Fragment implements IAsync {

    /**
     * Private, so subclasses can stop a request only through cancel().
     */
    private PostMessageTask task;

    /// Вернуть в основное меню
    protected void goHome() {
        // возвращаемся в главное меню
        ViewLocator.goHome(getActivity());
    }

    /// Отменить работу процесса
    protected void cancel() {
        if (task != null) {
            // Non-interrupting cancel; a request already sent can still reach the server.
            task.cancel(false);
        }
    }

    @Override
    public void execute(Object... param) {
        // запускаем задачу с переданными параметрами
        task = new PostMessageTask(this, getActivity(), (AppBase) getActivity().getApplication());
        task.execute(param);
    }

    /// Признак обработки запроса
    @Override
    public boolean isInProgress() {
        return task != null && task.isInProgress();
    }

    /// Обработчик события Touch
    /// event - событие
    public abstract void dispatchTouchEvent(MotionEvent event);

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
            // Reactivation takes priority and messageHandler is not notified.
            ViewLocator.goToActivation(getActivity(), false);
        } else {
            // Unlike the activity variant, the error dialog is always shown here; there is no API3
            // special case.
            Alert.show(getString(R.string.error), (response.result != null) ? response.result.text : getString(R.string.unknown_error), getString(R.string.ok), messageHandler, getActivity());
        }
    }

    /// Выполнить действия после обработки ответа с системной ошибкой
    /// response - объект ответа запроса
    @Override
    public void faultResult(ResponseBase response) {
        Notify.show(getActivity(), "fault");
    }

    /// Проверить, успешен ли ответ
    /// response - объект ответа запроса
    /// возвращает - признак того, что код ответа означает успех
    @Override
    public boolean checkResult(ResponseBase response) {
        // Only plain success is accepted; success_put_to_queue is treated as failure here.
        // response.result must be non-null.
        return APIResult.success.code == response.result.code;
    }
}
