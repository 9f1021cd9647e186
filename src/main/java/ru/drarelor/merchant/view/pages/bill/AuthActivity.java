/*
 * Shows the sum, the description and a wait-or-sign hint taken from the launching intent, then
 * starts the asynchronous request for the payment. sendToService picks one of five service calls
 * from the reader type and the intent extras: a card refund, authEmvData, either of two auth
 * overloads, or cashPayment. successResult then routes by response type. A card authorization goes
 * on to signing with its id and auth code added to the intent. A cash upload goes to receipt
 * printing, back to an API3 caller, or to an alert and then onward. The intent carries this state
 * from screen to screen.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.AuthResponse;
import ru.drarelor.merchant.business.domain.bill.UploadPayCashResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.geo.Loc;
import ru.drarelor.merchant.geo.LocationUtils;
import ru.drarelor.merchant.utils.IntentExtras;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class AuthActivity extends AuthActivityBase {

    @Override
    protected void create() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // A missing sum extra reads as 0.0 and is formatted as such.
                String sum = SystemTools.doubleFormat(bundle.getDouble(Extras.sum));
                // Views are looked up by name at run time, so a layout without sumView or descView
                // is accepted: getIdentifier returns 0 for an unknown name, and the id and null
                // checks then skip the text.
                int id = getActivity().getResources().getIdentifier("sumView", "id", getActivity().getPackageName());
                if (id > 0) {
                    if (findViewById(id) != null)
                        ((TextView) findViewById(id)).setText(sum);
                }

                String desc = bundle.getString(Extras.desc);
                id = getActivity().getResources().getIdentifier("descView", "id", getActivity().getPackageName());
                if (id > 0) {
                    if (findViewById(id) != null)
                        ((TextView) findViewById(id)).setText(desc);
                }

                id = getResources().getIdentifier("infoView", "id", getPackageName());
                if (id > 0 && findViewById(id) != null) {
                    TextView infoView = (TextView) findViewById(id);
                    // Cash needs no signature, so the hint asks the user to wait instead of asking
                    // them to sign.
                    if (def.paymentType == PaymentType.cash)
                        infoView.setText(getString(R.string.please_wait));
                    else
                        infoView.setText(getString(R.string.need_to_sign));
                }

                // The request starts only when there is an intent with extras; otherwise the
                // screen stays as laid out and nothing is sent.
                execute();
            }
        }
    }

    /**
     * Left empty, so no progress indicator is shown while the request runs.
     */
    @Override
    public void showProgress() {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public ResponseBase sendToService(Object... args) {
        // Every branch below sends the device id, the stored hash token, the current location's
        // coordinates, the sum and the description.
        String deviceId = settings.getDeviceId();
        String token = HashStore.getHash(getActivity());
        Loc location = LocationUtils.getCurrentLocation(getApplicationContext());
        Bundle bundle = getIntent().getExtras();
        String description = IntentExtras.getDescription(getApplicationContext(), getIntent());
        Double sum = bundle.getDouble(Extras.sum, 0);
        String card = bundle.getString(Extras.track);
        boolean isDemo = bundle.getBoolean(Extras.demo, false);
        // valueOf throws IllegalArgumentException if the stored reader name matches no ReaderType
        // constant.
        ReaderType readerType = ReaderType.valueOf(settings.getReaderType());
        ResponseBase base;
        // The drd50 branch applies only when the reader left a serialNumber extra; other readers,
        // or a drd50 without it, fall through to the track-or-cash choice below.
        if (ReaderType.drd50.equals(readerType) && bundle.containsKey("serialNumber")) {
            String  aesKeyVersion = bundle.getString("aesKeyVersion"),
                    rsaKeyVersion = bundle.getString("rsaKeyVersion"),
                    serialNumber = bundle.getString("serialNumber");

            // An existing paymentId marks a refund: the card data is sent against that payment
            // instead of opening a new authorization.
            if (getIntent().hasExtra(Extras.paymentId)) {
                base = new PaymentService(getApplicationContext()).refundWithCard(getIntent().getStringExtra(Extras.paymentId), deviceId, token,
                        sum, description, card, serialNumber, aesKeyVersion, settings.getReaderType());
            } else {
                // An aesKeyVersion extra selects authEmvData, which also sends the RSA key version
                // and whether the entry point is API3; without it, the auth overload taking
                // aesMsKeyVersion is used.
                if (bundle.containsKey("aesKeyVersion")) {
                    base = new BillService(getApplicationContext()).
                            authEmvData(deviceId, token, card, serialNumber, aesKeyVersion, rsaKeyVersion, sum, description,
                            location.lat, location.lon, readerType.value(), getIntent().getIntExtra("vat", DefaultValue.getValueAddedTaxRate(getActivity())), (def.entryPoint == EntryPoint.API3));
                } else {
                    String aesMsKeyVersion  = bundle.getString("aesMsKeyVersion");
                    base = new BillService(getApplicationContext()).
                            auth(deviceId, token, card, sum, description, aesMsKeyVersion, serialNumber, location.lat, location.lon, readerType.value(), isDemo, getIntent().getIntExtra("vat", DefaultValue.getValueAddedTaxRate(getActivity())));
                }
            }
        }
        else {
            // Outside the drd50 path, a track extra means card data to authorize, and no track
            // means a cash payment. In every call here the intent's vat extra takes priority over
            // DefaultValue's configured rate.
            if (getIntent().hasExtra(Extras.track)) {
                base = new BillService(getApplicationContext()).auth(deviceId, token, card, sum, description, location.lat, location.lon, isDemo, readerType.value(), getIntent().getIntExtra("vat", DefaultValue.getValueAddedTaxRate(getActivity())));
            } else {
                base = new BillService(getApplicationContext()).cashPayment(deviceId, token, sum, description, location.lat, location.lon, getIntent().getIntExtra("vat", DefaultValue.getValueAddedTaxRate(getActivity())));
            }
        }
        return base;
    }

    @Override
    public void successResult(ResponseBase base) {
        // The payment id and auth code are stored in the intent so the signing screen receives
        // them.
        if(base instanceof AuthResponse) {
            Notify.show(this, getString(R.string.operation_success));
            getIntent().putExtra(Extras.paymentId, ((AuthResponse) base).auth.id);
            getIntent().putExtra(Extras.authCode, ((AuthResponse) base).auth.authCode);
            ViewLocator.goToSign(getActivity(), getIntent());
        }
        else if(base instanceof UploadPayCashResponse) { // обработанный платеж
            // Any response type other than these two leaves the screen unchanged.
            UploadPayCashResponse uploadPayCashResponse = (UploadPayCashResponse) base;
            // без auth передаём офлайн-номер платежа
            if(uploadPayCashResponse.auth != null){
                // The same auth id is stored under two keys, "transactionId" and Extras.paymentId.
                getIntent().putExtra("transactionId", uploadPayCashResponse.auth.id);
                getIntent().putExtra(Extras.paymentId, uploadPayCashResponse.auth.id);
            }
            else{
                getIntent().putExtra(Extras.offlineNumber, uploadPayCashResponse.offlineNumber);
            }
            // Printing, when enabled, takes priority even for API3 callers. Only when printing is
            // off does an API3 entry return success at once; any other entry shows an alert first.
            if (DefaultValue.doPrinting(getActivity(), def)) {
                ViewLocator.goToPrintOrSendReceipt(
                        getActivity(),
                        getIntent(),
                        true, true,
                        ReceiptType.cash, null
                );
            }
            else if(def.entryPoint == EntryPoint.API3){
                setResult(APIResult.success.code, getIntent());
                finish();
            }
            else {
                // The alert's sum is read back from the intent, defaulting to 0, and formatted by
                // SystemTools.doubleFormat.
                Alert.show(
                    getString(R.string.info),
                    getString(R.string.payment_on_sum)
                        + " "
                        + SystemTools.doubleFormat(getIntent().getDoubleExtra(Extras.sum, 0))
                        + " "
                        + getString(R.string.payment_on_sum_held2),
                    getString(R.string.ok),
                    new Handler() {
                        @Override
                        public void handleMessage(Message m) {
                            // вызов из внешнего приложения -- возвращаем ему результат,
                            // иначе -- возврат на главный экран
                            if (getIntent().hasExtra("packageName")) {
                                setResult(APIResult.success.code, getIntent());
                                finish();
                            }
                            else {
                                ViewLocator.goHome(getActivity());
                            }
                        }
                    },
                    getActivity()
                );
            }
        }
    }
}
