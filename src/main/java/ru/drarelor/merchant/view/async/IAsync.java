package ru.drarelor.merchant.view.async;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * Something that runs a request in the background through PostMessageTask and handles its answer.
 */
public interface IAsync {
    void showProgress();

    void dismissProgress();

    /**
     * Starts the background request. The params reach sendToService.
     */
    void execute(Object... param);

    boolean isInProgress();

    /// Runs on the background thread; returns the answer, or null on a system fault
    ResponseBase sendToService(Object... param);

    void successResult(ResponseBase response);

    void errorResult(ResponseBase response);

    void faultResult(ResponseBase response);

    /**
     * Decides between successResult and errorResult for a non-null answer.
     */
    boolean checkResult(ResponseBase response);
}
