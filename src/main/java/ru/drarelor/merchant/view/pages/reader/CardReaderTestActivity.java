package ru.drarelor.merchant.view.pages.reader;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.domain.reader.ReaderType;

/**
 * Reader test for an external caller (the OPEN command): it returns success once the reader
 * service reports it has started (for DRD50, once the reader is there). A failed connect ends
 * through InitSymeVanHandler with another code.
 */
public class CardReaderTestActivity extends CardReaderActivity {

    @Override
    public void changeCurrentState(CardReaderActivityState state) {
        // readCard counts only when it follows connectingToReader, i.e. comes from the service.
        boolean ready = CardReaderActivityState.readCard.equals(state)
                ? CardReaderActivityState.connectingToReader.equals(currentState)
                : CardReaderActivityState.connectingToReader.equals(state) && settings.getReaderType() == ReaderType.drd50.value();
        super.changeCurrentState(state);
        if (ready) {
            // The reader service is stopped before the result is returned and the screen ends.
            sendMessageToService("stop", "stop");
            setResult(APIResult.success.code, getIntent());
            finish();
        }
    }
}
