/*
 * Handles this reader's magnetic-stripe flow. handleMessage maps the service's status keys to
 * screen states, and when a track arrives it stores the track in the activity's intent and starts
 * server code 2. sendToService sends that track to confirmCard whatever the code, and
 * successResult shows the confirmed card's type and last four digits.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.ConfirmCardResponse;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.secure.HashStore;

@SuppressWarnings({ "CanBeFinal", "ConstantConditions", "WeakerAccess" })
public class ServiceSymeVanHandler extends Handler implements  IServiceHandler {

    private final Activity activity;
    private final ICRBase icrBase;
    private final Def def;

    public ServiceSymeVanHandler(ICRBase icrBase, Activity activity) {
        this.icrBase = icrBase;
        this.activity = activity;
        Logger.log("ServiceSymeVanHandler created");
        def = getIntent().getParcelableExtra("def");
        assert def != null;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle == null){
            return;
        }

        // Only the track and the isStopped flag are saved here; the state goes to inProcess before
        // code 2 is run with the track.
        if (bundle.containsKey(Extras.track)) {
            getIntent().putExtra(Extras.track, bundle.getString(Extras.track));
            getIntent().putExtra("isStopped", true);
            icrBase.changeCurrentState(CardReaderActivityState.inProcess);
            icrBase.execute(2, bundle.getString(Extras.track));
        }
        else if (bundle.containsKey("started")){
            // The "started" message records this app's symeVan version as tested, which drops the
            // wait timeout on later attaches.
            int versionId = getActivity().getResources().getIdentifier("version_symevan", "string", getActivity().getPackageName());
            if (versionId > 0)
                new Settings(getActivity()).setTestedMagPay(getString(versionId));
            // The state becomes readCard even when no version resource exists.
            icrBase.changeCurrentState(CardReaderActivityState.readCard);
        }
        else if (bundle.containsKey("disconnected")){
            icrBase.changeCurrentState(CardReaderActivityState.readerNotFound);
        }
        else if (bundle.containsKey("stopped")){
            // stopped returns to connectingToReader, while disconnected above drops to
            // readerNotFound.
            icrBase.changeCurrentState(CardReaderActivityState.connectingToReader);
        }
        else if (bundle.containsKey("not_support")){
            icrBase.deviceIsNotSupport();
        }
        else if (bundle.containsKey("read")){
            // read only switches the screen to inProcess; the server call starts from the track
            // message.
            icrBase.changeCurrentState(CardReaderActivityState.inProcess);
        }
    }

    String getString(int id) {
        return activity.getString(id);
    }

    Intent getIntent() {
        return activity.getIntent();
    }

    Activity getActivity() {
        return activity;
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        String commandTxt = (String) params[1];

        Settings settings = icrBase.getSettings();

        return new BillService(getActivity().getApplicationContext()).
                confirmCard(settings.getDeviceId(),
                        HashStore.getHash(getActivity()),
                        commandTxt,
                        getIntent().getBooleanExtra(Extras.demo, false),
                        settings.getReaderType(),
                        getIntent().getStringExtra("serialNumber"),
                        getIntent().getStringExtra("aesMsKeyVersion"),
                        def.entryPoint == EntryPoint.API3);
    }

    @Override
    public void successResult(ResponseBase response) {
        icrBase.changeCurrentState(CardReaderActivityState.confirm);
        icrBase.confirmCardNumber(((ConfirmCardResponse) response).card.cardType, ((ConfirmCardResponse) response).card.lastFourDigits);
    }

}
