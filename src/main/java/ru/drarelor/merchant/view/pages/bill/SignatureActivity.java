/*
 * Shows the payment sum and a drawing pad for the customer's signature, then either submits the
 * signature or voids the payment. Both actions go through the inherited execute: three arguments
 * (payment id, auth code, bitmap) send a signature, and one argument (payment id) requests a void.
 * sendToService runs the matching BillService or PaymentService call. successResult and
 * errorResult then route to a receipt, notify or home screen, or return a result code to the
 * caller. Intent extras such as sum, paymentId, authCode, phone, email, demo, packageName and
 * startReceipt drive the behaviour. Buttons that only some layouts contain are looked up by
 * resource name and skipped when absent.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.VoidResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.OrientationTools;
import ru.drarelor.merchant.utils.PaymentTypeConverter;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;

/**
 * @description Класс для ввода подписи
 */
public class SignatureActivity extends AAsyncActivity {

    /**
     * Picks the orientation before any view is read; OrientationTools.set gets portrait only for
     * that one package on a display at least 480 by 480 pixels, and landscape in every other case.
     */
    @Override
    protected void create() {
        if( "ru.openpay.mpos".equals(getActivity().getPackageName()) ) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if( metrics.widthPixels >= 480 && metrics.heightPixels >= 480 ){
                OrientationTools.set(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                OrientationTools.set(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            Logger.log("fuck - set landscape");
            OrientationTools.set(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The drawing cache must be on here so that the forward handler's getDrawingCache call
        // returns a bitmap of what was drawn.
        SignatureView sign = (SignatureView) findViewById(R.id.sign);
        sign.setDrawingCacheEnabled(true);
        Bundle bundle = getIntent().getExtras();
        // A missing sum extra reads as 0, so the amount line then shows a zero sum instead of
        // failing.
        final Double sum = bundle.getDouble(Extras.sum, 0);
        final String paymentId = bundle.getString(Extras.paymentId);
        final String authCode = bundle.getString(Extras.authCode);
        TextView companyName = (TextView) findViewById(R.id.companyName);
        // Not every layout has a company name view, so the text is set only when it exists.
        if( companyName != null ) {
            companyName.setText(new Settings(this).getCompany());
        }

        final TextView textViewAmount = (TextView)findViewById(R.id.amount);
        // The text is built as HTML so that only the formatted sum is bold, between the localized
        // prefix and currency strings.
        textViewAmount.setText( Html.fromHtml( getString(R.string.payment_on_sum) + " <b>"+ SystemTools.doubleFormat(sum) +"</b> "+ getString(R.string.r_)));

        // getIdentifier returns 0 when no id of that name exists in the package, and findViewById
        // can still return null when the id exists but is not in this layout. Both checks let
        // layouts without the block work.
        int viewId = getResources().getIdentifier("attentionInfoView", "id", getPackageName());
        if( viewId > 0 ) {
            if( findViewById(viewId) != null) {
                // The payment type comes from a serializable extra and picks which signature
                // notice is shown.
                PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);
                ((TextView) findViewById(viewId)).setText(Html.fromHtml(PaymentTypeConverter.getSignatureInfo(paymentType, getActivity())));
            }
        }

        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pad is looked up again on each click instead of reusing the view captured in
                // create.
                SignatureView sign = (SignatureView) findViewById(R.id.sign);
                sign.clear();
            }
        });
        findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignatureView sign = (SignatureView) findViewById(R.id.sign);

                // An empty pad only raises an alert; nothing is sent until something is drawn.
                if (!sign.isEmpty()) {
                    // The background is set to white before the cache is read, so the captured
                    // bitmap has strokes on white.
                    sign.setBackgroundColor(getResources().getColor(R.color.white));
                    Bitmap bitmap = sign.getDrawingCache();
                    // This uses the same three-argument form as sendEmptySign, so the request goes
                    // down the sign branch of sendToService.
                    execute(paymentId, authCode, bitmap);
                } else {
                    Alert.show(getString(R.string.attention), getString(R.string.signing_please), getString(R.string.ok), null, getActivity());
                }
            }
        });

        viewId = getResources().getIdentifier("btnBackPayment", "id", getPackageName());
        if( viewId > 0 ) {
            if( findViewById(viewId) != null) {
                findViewById(viewId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The Handler passed after the yes/no labels calls execute with only the
                        // payment id. A single argument selects the void branch of sendToService.
                        ConfirmAlert.show(getString(R.string.confirming), getString(R.string.confirm_void), getString(R.string.yes), getString(R.string.no), new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                execute(paymentId);
                            }
                        },null,getActivity());
                    }
                });
            }
        }

        viewId = getResources().getIdentifier("btnContinue", "id", getApplication().getPackageName());
        if( viewId > 0 ) {
            if( findViewById(viewId) != null) {
                findViewById(viewId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmAlert.show(getString(R.string.attention), getString(R.string.not_signed_info), getString(R.string.ok), getString(R.string.cancel), new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                // Extras are read again from the intent here. The placeholder
                                // image from sendEmptySign is sent in place of a drawn signature.
                                sendEmptySign(getIntent().getExtras().getString(Extras.paymentId), getIntent().getExtras().getString(Extras.authCode));
                            }
                        }, null, getActivity());
                    }
                });
            }
        }
    }

    /**
     * Reads the whole no_sign.png asset into memory, decodes it to a Bitmap and sends it as the
     * signature. If the asset cannot be read, the error is only logged, nothing is sent and the
     * screen stays as it is.
     */
    private void sendEmptySign(String payment, String authCode ) {
        try (InputStream inputStream = getAssets().open("no_sign.png")) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            // read returns -1 at end of stream and may fill fewer than 1024 bytes, so only len
            // bytes are copied each time.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            byte[] bitmapdata = byteBuffer.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
            // Three arguments select the sign branch of sendToService, as for a drawn signature.
            execute(payment, authCode, bmp);
        } catch (IOException ex) {
            Logger.log("cannot load assets image: " + ex.getMessage());
        }
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.sign_title);
    }

    @Override
    protected int getLayout() {
        return R.layout.sign_act;
    }

    @Override
    protected AActivity getActivity() {
        return this;
    }

    @Override
    public void showProgress() {
        WaitAlert.show(null, getString(R.string.please_wait), getActivity());
    }

    @Override
    public void dismissProgress() {
        WaitAlert.hide();
    }

    @Override
    public ResponseBase sendToService(Object... params) {
		// params[0] is the payment id in both branches, so every caller of execute must pass it
		// first.
		String paymentId = (String) params[0];
		ResponseBase base;
        // Exactly one parameter means a void; any other count is treated as a signature, with
        // params[1] cast to the auth code and params[2] to a Bitmap.
        if( params.length == 1 ) {
            base = new PaymentService(getApplicationContext()).pVoid(paymentId, settings.getDeviceId(), HashStore.getHash(getActivity()));
        } else {
			Contact contact = null;
			Bundle bundle = getIntent().getExtras();
			// When both extras are present the phone wins and the receipt goes by SMS. When
			// neither is present the contact stays null.
			if (bundle.containsKey("phone")) {
				contact = new Contact(bundle.getString("phone"), Contact.Type.SMS);
			} else if (bundle.containsKey("email")) {
				contact = new Contact(bundle.getString("email"), Contact.Type.EMAIL);
			}
			// The demo flag is just the presence of the demo extra. The last argument is true only
			// when the entry point is API3.
			base = new BillService(getApplicationContext()).sign(paymentId, settings.getDeviceId(), (String) params[1], (Bitmap) params[2], getIntent().getExtras().containsKey(Extras.demo), contact, HashStore.getHash(getActivity()), (def.entryPoint==EntryPoint.API3));
		}
        return base;
    }

    @Override
    public void successResult(ResponseBase response) {
        // A response queued for later sending still counts as success. The flag is put on this
        // activity's intent, which the next screens below receive.
        if( response.result.code == APIResult.success_put_to_queue.code ) {
            Notify.showLong(getActivity(), getString(R.string.success_put_to_queue));
            getIntent().putExtra("offlineSignatureFlag",true);
        }

        // A VoidResponse can only come from the one-argument void branch. Any other response is
        // treated as a completed signature.
        if (response instanceof VoidResponse) {
            // The payment_canceled code goes back as the activity result when an external caller
            // started this screen (packageName extra) or the entry point is API3; otherwise the
            // user is sent home.
            if( getIntent().hasExtra("packageName") || def.entryPoint == EntryPoint.API3 ) {
                setResult(APIResult.payment_canceled.code);
                finish();
            } else {
                goHome();
            }
        } else {
            Bundle bundle = getIntent().getExtras();
            // The receipt print-or-send screen is chosen when startReceipt is present or for an
            // API3 card payment. For example, an API3 cash payment without startReceipt goes to
            // the notify screen.
            if ((bundle != null && bundle.containsKey("startReceipt")) || (def.entryPoint == EntryPoint.API3 && def.paymentType == PaymentType.card)) {
                ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(), true, DefaultValue.doPrinting(getActivity(), def), ReceiptType.card, null);
            } else {
                ViewLocator.goToNotify(getActivity(), getIntent());
            }
        }
    }

    @Override
	public void errorResult(final ResponseBase response) {
        // Only server_error gets this handling; every other error code falls through to the base
        // class.
        if(response.result.code == APIResult.server_error.code ) {
            Alert.show( getString(R.string.attention), response.result.text, getString(R.string.ok), new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // After the alert is dismissed, an external caller gets the server_error code
                    // as the result; otherwise the user goes home.
                    if( getIntent().hasExtra("packageName") ) {
                        setResult(response.result.code);
                        finish();
                    } else {
                        goHome();
                    }
                }
            }, getActivity());
        }else {
            super.errorResult(response);
        }
	}
	
	@Override
	protected Class getClassActivity() {
		return SignatureActivity.class;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search is swallowed. Back is consumed and only shows an alert asking to complete the
        // payment, so this screen cannot be left with the back key. Other keys reach the base
        // class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_BACK : {
                Alert.show(getString(R.string.attention), getString(R.string.complete_payment),
                        getString(R.string.ok), null, this);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
