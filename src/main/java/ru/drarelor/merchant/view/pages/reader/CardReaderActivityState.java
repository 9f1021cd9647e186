/*
 * Steps of the card-reader screen, stepped through by CardReaderBaseActivity.changeCurrentState.
 */
package ru.drarelor.merchant.view.pages.reader;

enum CardReaderActivityState {

    readerNotFound,
    connectingToReader,
    readCard,
    inProcess,
    confirm,
    auth,
    errorRead,
    aborted,
    errorConnected,
    plugCard

}
