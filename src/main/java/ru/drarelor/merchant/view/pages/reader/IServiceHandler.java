package ru.drarelor.merchant.view.pages.reader;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * Reader-specific half of a card-reader screen: the server request for each step and what to do
 * with its answer.
 */
public interface IServiceHandler {

    /**
     * Gets the arguments given to execute; its answer goes to successResult.
     */
    public ResponseBase sendToService(Object... params);

    public void successResult(ResponseBase response);
}
