/*
 * Collects a payment amount and description, then sends the payment on to the card reader or, for
 * cash, to the auth screen after a deposit is entered. create wires the inputs. The keyboard Done
 * or Enter key, or a pick from the saved-description chooser, runs doneInputDescription. That
 * method validates the form, writes the sum and description into the launching intent and picks
 * card or cash. Cash switches the State to enterDeposit, where the continue button runs the cash
 * checks. The launching intent's extras are the shared state handed to the next screen by
 * nextStep. On each resume a block-status request may run, and its answer can block card or all
 * payment and close the screen.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppMode;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.BlockStatus;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.PaymentBlockStatusResponse;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.providers.tables.CatalogTable;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.utils.bg.settings.SyncSettingsService;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.box.DepositBox;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.CheckAlert;
import ru.drarelor.merchant.view.components.dialogs.Chooser;
import ru.drarelor.merchant.view.components.fields.AInput;
import ru.drarelor.merchant.view.components.fields.NumberDecimalInput;
import ru.drarelor.merchant.view.components.fields.NumberInput;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class PayActivity extends AAsyncActivity {

    /**
     * enterDesc takes the amount and description with all three inputs enabled; enterDeposit locks
     * them and shows the deposit box and continue button for cash.
     */
    private enum State {enterDesc, enterDeposit}

    /**
     * Starts null, so the first setCurrentState call from create always applies.
     */
    private State currentState;

    /**
     * Does nothing when the state is unchanged, so a repeated request for enterDeposit does not
     * re-register listeners or reset the deposit box. Views are found by resource name and checked
     * for a nonzero id and a non-null view, so layouts without a deposit box or continue button
     * skip those steps.
     */
    private void setCurrentState(State newState) {
        if (!newState.equals(currentState)) {
            currentState = newState;
            if (State.enterDesc.equals(newState)) {
                //показываем UI для ввода суммы и описания
                int depositBoxId = getResources().getIdentifier("depositBox", "id", getPackageName());
                if (depositBoxId > 0 && findViewById(depositBoxId) != null) {
                    findViewById(depositBoxId).setVisibility(View.GONE);
                }
                int continueBtnId = getResources().getIdentifier("btnContinue", "id", getPackageName());
                if (continueBtnId > 0 && findViewById(continueBtnId) != null) {
                    findViewById(continueBtnId).setVisibility(View.GONE);
                }
                amountInput.setEnabled(true);
                descInput.setEnabled(true);
                btnChooser.setEnabled(true);
            } else {
                //показываем первый слой UI для ввода сдачи
                int continueBtnId = getResources().getIdentifier("btnContinue", "id", getPackageName());
                if (continueBtnId > 0 && findViewById(continueBtnId) != null) {
                    View btnContinue = findViewById(continueBtnId);
                    btnContinue.setVisibility(View.VISIBLE);
                    // The continue button runs the cash checks and is only shown in enterDeposit.
                    btnContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            paymentByCash();
                        }
                    });
                }
                int depositBoxId = getResources().getIdentifier("depositBox", "id", getPackageName());
                if (depositBoxId > 0 && findViewById(depositBoxId) != null) {
                    final DepositBox depositBox = (DepositBox) findViewById(R.id.depositBox);
                    depositBox.focus();
                    final NumberDecimalInput depositAmount = (NumberDecimalInput) findViewById(getResources().getIdentifier("depositAmount", "id", getPackageName()));
                    // Keeps the deposit box in step with every edit of the typed deposit.
                    depositAmount.setOnInputListener(new NumberDecimalInput.OnNumberDecimalInputListener() {
                        @Override
                        public void onChange(String newValue) {
                            double newAmount = SystemTools.tryParse(newValue);
                            depositBox.setAmount(newAmount);
                        }
                    });
                    // Seeds the box with whatever text the deposit field already holds, such as a
                    // value left from an earlier visit to this state.
                    depositBox.setAmount(SystemTools.tryParse(depositAmount.getText().toString()));
                    depositBox.setVisibility(View.VISIBLE);
                    // The amount, description and chooser are locked only when a deposit box
                    // exists, so the sum checked earlier cannot change while the deposit is
                    // entered.
                    amountInput.setEnabled(false);
                    descInput.setEnabled(false);
                    btnChooser.setEnabled(false);
                }
            }
        }
    }

    /**
     * Declared as EditText, though create assigns an AInput to the amount field.
     */
    EditText amountInput;
    EditText descInput;
    ImageButton btnChooser;

    @Override
    protected void create() {
        Logger.log("PayActivity - create");
        amountInput = (AInput) findViewById(R.id.sumView);
        descInput = (EditText) findViewById(R.id.descView);
        btnChooser = (ImageButton) findViewById(R.id.btnChooser);
        // Must follow the three lookups above, because setCurrentState enables these views.
        setCurrentState(State.enterDesc);
        amountInput.requestFocus();
        descInput.setOnEditorActionListener(actionListener);
        // Enter and keyboard actions on the deposit field both lead to doneInputDescription, which
        // in enterDeposit goes straight to paymentByCash.
        int depositAmountId = getResources().getIdentifier("depositAmount", "id", getPackageName());
        if (depositAmountId > 0 && findViewById(depositAmountId) != null) {
            ((NumberDecimalInput) findViewById(depositAmountId)).setOnEditorActionListener(actionListener);
            ((NumberDecimalInput) findViewById(depositAmountId)).setOnKeyListener(keyListener);
        }
        // Without OFD registration the VAT entry is hidden, and both payment paths then store a
        // VAT of 0.
        if (settings.getOFDRegStatus() != OFDStatus.REGISTERED) {
            int vatViewBoxId = getResources().getIdentifier("vatViewBox", "id", getPackageName());
            if (vatViewBoxId > 0 && findViewById(vatViewBoxId) != null) {
                findViewById(vatViewBoxId).setVisibility(View.GONE);
            }
        }
        // An amount or description passed in by the caller prefills the form.
        if (getIntent().hasExtra("amount")) {
            amountInput.setText(getIntent().getStringExtra("amount"));
        }
        if (getIntent().hasExtra(Extras.desc)) {
            String desc = getIntent().getStringExtra(Extras.desc);
            descInput.setText(desc);
            descInput.requestFocus();
            // With a description supplied and a reader type set (any value above -1), validation
            // and routing start at once without waiting for the user.
            if (settings.getReaderType() > -1)
                doneInputDescription();
        }
        // Saved descriptions back the chooser. The cursor is handed to the adapter and closed in
        // onDestroy.
        cursor = getContentResolver().query(CatalogTable.getContentUri(getApplicationContext()), new String[]{BaseColumns._ID, "desc"}, null, null, null);
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.item, cursor, new String[]{"desc"}, new int[]{R.id.textView});
        // With an empty catalog the button does nothing. Picking an entry copies its text into the
        // description, records it in the intent and proceeds as if Done had been pressed.
        btnChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getCount() > 0) {
                    Chooser.show(adapter, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            int index = msg.getData().getInt("index");
                            adapter.getCursor().moveToPosition(index);
                            String selectedText = adapter.getCursor().getString(adapter.getCursor().getColumnIndex("desc"));
                            descInput.setText(selectedText);
                            descInput.setSelection(descInput.getText().toString().length());
                            getIntent().putExtra(Extras.desc, descInput.getText().toString());
                            doneInputDescription();
                        }
                    }, PayActivity.this, false);
                }
            }
        });
        // Starts the settings sync service with the stored hash each time the screen is created.
        syncSettings();
    }

    private Cursor cursor;

    @Override
    protected void onDestroy() {
        if (cursor != null) cursor.close();
        super.onDestroy();
    }

    /**
     * Starts as an empty response so card checks can call isCardBlocked before the block-status
     * request answers; successResult replaces it.
     */
    private PaymentBlockStatusResponse paymentBlockStatusResponse = new PaymentBlockStatusResponse();

    private void syncSettings() {
        Intent syncIntent = new Intent(getApplicationContext(), SyncSettingsService.class);
        syncIntent.putExtra("hash", HashStore.getHash(getActivity()));
        startService(syncIntent);
    }

    @Override
    protected String getTopBarTitle() {
        // The demo flag only changes the title here.
        return getIntent().getBooleanExtra(Extras.demo, false) ? getString(R.string.demo_payment_title) : getString(R.string.payment_title);
    }

    @Override
    protected int getLayout() {
        return R.layout.pay_act;
    }

    @Override
    protected Activity getActivity() {
        return PayActivity.this;
    }

    /**
     * Acts only when the save_desc setting is on. insert is called on every completed entry,
     * including one picked from the chooser, so reused text is sent to the provider again.
     */
    private void saveDescription(String desc) {
        Settings settings = new Settings(getApplicationContext());
        boolean isSaveDesc = settings.getBool(SettingType.save_desc);
        if (isSaveDesc) {
            ContentValues cv = new ContentValues();
            cv.put("desc", desc);
            getApplicationContext().getContentResolver().insert(CatalogTable.getContentUri(getApplicationContext()), cv);
        }
    }

    private void doneInputDescription() {
        doneInputDescription(true);
    }

    /**
     * Checks run in order: the amount is non-empty, then its parsed value is above zero (so "0" is
     * rejected), then the description is non-empty. Each failure shows a notice and moves focus
     * back to that field. On success the sum and description are written into the launching
     * intent, which later screens receive.
     */
    private void doneInputDescription(boolean goNext) {
        if (amountInput.getText().length() <= 0) {
            Notify.showLong(getActivity(), getString(R.string.enter_sum));
            amountInput.requestFocus();
        } else if (SystemTools.tryParse(amountInput.getText().toString()) <= 0) {
            Notify.showLong(getActivity(), getString(R.string.amount_must_be_positive));
            amountInput.requestFocus();
        } else {
            amountInput.clearFocus();
            if (descInput.getText().length() <= 0) {
                Notify.showLong(getActivity(), getString(R.string.enter_desc));
                descInput.requestFocus();
            } else {
                saveDescription(descInput.getText().toString());
                getIntent().putExtra(Extras.sum, SystemTools.tryParse(amountInput.getText().toString()));
                getIntent().putExtra(Extras.desc, descInput.getText().toString());
                // Cash is offered only when both the build default and the settings allow it;
                // otherwise card is the only route.
                if (DefaultValue.isCashAvailable(getApplicationContext()) && settings.isCashAvailable()) {
                    // In enterDesc a payment type already in the intent decides the route. Without
                    // one the user chooses; if card is blocked, the dialog gets no card handler,
                    // so only the cash choice proceeds.
                    if (State.enterDesc.equals(currentState)) {
                        PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);
                        if (paymentType != null) {
                            if (PaymentType.cash.equals(paymentType))
                                enterCash();
                            else
                                paymentByCard();
                        } else if (paymentBlockStatusResponse != null && paymentBlockStatusResponse.isCardBlocked()) {
                            Logger.log("card blocked");
                            CheckAlert.show(getString(R.string.payment_by_card_blocked), getString(R.string.card), getString(R.string.cash), null, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    enterCash();
                                }
                            }, getActivity());
                        } else {
                            Logger.log("card allowed");
                            CheckAlert.show(null, getString(R.string.card), getString(R.string.cash), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    paymentByCard();
                                }
                            }, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    enterCash();
                                }
                            }, getActivity());
                        }
                    } else {
                        // Reached in enterDeposit, for example by Enter on the deposit field, so
                        // the cash checks run directly.
                        paymentByCash();
                    }
                } else {
                    paymentByCard();
                }
            }
        }
    }

    /**
     * Records cash in the intent before switching state, so a later return with the type still set
     * skips the choice dialog. The soft keyboard is requested for the deposit field.
     */
    private void enterCash() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getIntent().putExtra(Extras.paymentType, PaymentType.cash);
        setCurrentState(State.enterDeposit);
    }

    /**
     * Refuses card payment in emergency app mode when the build enables it, and when the current
     * block status blocks cards. Both cases only show an alert and stay on this screen.
     */
    private void paymentByCard() {
        Logger.log(getIntent().getExtras());
        if (getResources().getBoolean(R.bool.emergency_payment_available) && AppMode.emergency.toString().equals(new Settings(getApplicationContext()).getAppMode())) {
            Alert.show(getString(R.string.attention), getString(R.string.pay_by_card_is_impossible), getString(R.string.ok), null, getActivity());
        } else if (paymentBlockStatusResponse.isCardBlocked()) {
            Alert.show(getString(R.string.attention), getString(R.string.payment_by_card_blocked), getString(R.string.ok), null, getActivity());
        } else {
            // When registered, an empty VAT shows a notice and stops here, leaving the screen in
            // place.
            if (settings.getOFDRegStatus() == OFDStatus.REGISTERED) {
                int vatViewId = getResources().getIdentifier("vatView", "id", getPackageName());
                if (vatViewId > 0 && findViewById(vatViewId) != null) {
                    NumberInput vatView = (NumberInput) findViewById(vatViewId);
                    String vat = vatView.getValue();
                    if (vat == null || vat.length() == 0) {
                        Notify.showLong(getActivity(), getString(R.string.enter_vat));
                        vatView.focus();
                        return;
                    }
                    getIntent().putExtra("vat", Integer.valueOf(vat));
                }
            } else {
                getIntent().putExtra("vat", 0);
            }
            getIntent().putExtra(Extras.paymentType, PaymentType.card);
            // def carries the chosen type to nextStep and is also stored in the inherited intent.
            def.paymentType = PaymentType.card;
            intent.putExtra("def", def);
            nextStep();
        }
    }

    /**
     * VAT is handled as for card. If a deposit field exists, its text must be non-empty and its
     * value at least the sum stored by doneInputDescription. A deposit of 500 against a sum of 350
     * passes and stores the deposit and type; 300 against 350 sets an error on the field and
     * stops.
     */
    private void paymentByCash() {
        if (settings.getOFDRegStatus() == OFDStatus.REGISTERED) {
            int vatViewId = getResources().getIdentifier("vatView", "id", getPackageName());
            if (vatViewId > 0 && findViewById(vatViewId) != null) {
                NumberInput vatView = (NumberInput) findViewById(vatViewId);
                String vat = vatView.getValue();
                if (vat == null || vat.length() == 0) {
                    Notify.showLong(getActivity(), getString(R.string.enter_vat));
                    vatView.focus();
                    return;
                }
                getIntent().putExtra("vat", Integer.valueOf(vat));
            }
        } else {
            getIntent().putExtra("vat", 0);//если не подключен, то по умолчанию - без ндс
        }
        int depositAmountId = getResources().getIdentifier("depositAmount", "id", getPackageName());
        if (depositAmountId > 0 && findViewById(depositAmountId) != null) {
            EditText depositAmount = (EditText) findViewById(depositAmountId);
            if (depositAmount.getText().length() == 0) {
                depositAmount.setError(getString(R.string.enter_deposit_amount));
                return;
            } else {
                double deposit = SystemTools.tryParse(depositAmount.getText().toString());
                double amount = getIntent().getDoubleExtra(Extras.sum, 0);
                if (deposit < amount) {
                    depositAmount.setError(getString(R.string.deposit_cannot_be_less_amount));
                    return;
                } else {
                    getIntent().putExtra(Extras.deposit, deposit);
                    getIntent().putExtra(Extras.paymentType, PaymentType.cash);
                }
            }
        }
        // Also reached when the layout has no deposit field, in which case no deposit extra is
        // added.
        def.paymentType = PaymentType.cash;
        intent.putExtra("def", def);
        nextStep();
    }

    @Override
    protected void nextStep() {
        if (def.paymentType == PaymentType.cash)
            ViewLocator.goToAuth(getActivity(), getIntent());
        else
            ViewLocator.goToCardReader(getActivity(), getIntent(), true, true);
    }

    //operation
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void showProgress() {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public ResponseBase sendToService(Object... params) {
        // Asks for the payment block status using the merchant id, device id and stored hash; this
        // runs when execute is called from onPostResume.
        return new BillService(getActivity()).getPaymentBlockStatus(settings.getMerchantId(), settings.getDeviceId(), HashStore.getHash(getActivity()));
    }

    @Override
    public void successResult(ResponseBase result) {
        // Updates def whatever the screen state. A total block blocks both card and cash, a card
        // block blocks only card, and any other answer leaves def as it was. Alerts are shown only
        // while isActive is true.
        paymentBlockStatusResponse = (PaymentBlockStatusResponse) result;
        if (paymentBlockStatusResponse != null) {
            if (paymentBlockStatusResponse.isTotalBlocked()) {
                def.cardBlock = BlockStatus.Blocked;
                def.cashBlock = BlockStatus.Blocked;
            } else if (paymentBlockStatusResponse.isCardBlocked()) {
                def.cardBlock = BlockStatus.Blocked;
                def.cashBlock = BlockStatus.Allowed;
            }
            intent.putExtra("def", def);
            if (isActive) {
                if (paymentBlockStatusResponse.isTotalBlocked()) {
                    Logger.log("death message 1");
                    // A total block closes the screen with payment_cannot_processing once the
                    // alert is acknowledged.
                    Alert.show(getString(R.string.attention), getString(R.string.payment_total_blocked), getString(R.string.ok), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            setResult(APIResult.payment_cannot_processing.code);
                            finish();
                        }
                    }, getActivity());
                } else if (paymentBlockStatusResponse.isCardBlocked()) {
                    // With cash available the screen stays and only shows the card-block banner.
                    // Without cash nothing is left to pay with, so the screen closes as for a
                    // total block.
                    if (settings.isCashAvailable()) {
                        int cardBlockId = getResources().getIdentifier("cardBlockMessage", "id", getPackageName());
                        if (cardBlockId > 0 && findViewById(cardBlockId) != null) {
                            findViewById(cardBlockId).setVisibility(View.VISIBLE);
                        }
                    } else {
                        Logger.log("death message 2");
                        Alert.show(getString(R.string.attention), getString(R.string.payment_by_card_blocked), getString(R.string.ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                setResult(APIResult.payment_cannot_processing.code);
                                finish();
                            }
                        }, getActivity());
                    }
                }
            }
        }
    }

    @Override
    public void errorResult(ResponseBase result) {

    }

    @Override
    public void faultResult(ResponseBase result) {

    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    boolean isActive = false;

    /**
     * The block-status request runs on every resume unless entry was via API3 or the intent has a
     * packageName extra. isActive is cleared in onPause, so results that arrive while paused only
     * update def.
     */
    @Override
    protected void onPostResume() {
        needLocationSettingsDialog();
        if (def.entryPoint != EntryPoint.API3 && !getIntent().hasExtra("packageName"))
            execute();
        super.onPostResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Logger.log("PayActivity onBackPressed");
        super.onBackPressed();
    }

    /**
     * With a packageName extra, Back returns cancel_operation to the caller and finishes. Without
     * it, the BACK case falls through to the default branch and normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("PayActivity onKeyDown ???");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logger.log("PayActivity onKeyDown BACK");
                if (getIntent().hasExtra("packageName")) {
                    setResult(APIResult.cancel_operation.code);
                    finish();
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Done and Next on the keyboard both run the same validation and consume the action, so the
     * keyboard does not also move focus.
     */
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {//event != null ---> Enter key pressed
            boolean handled = false;
            Logger.log("onEditorAction " + actionId);
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                doneInputDescription();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Reacts only on key release, so one Enter press triggers one validation. Returning false lets
     * the field still process the key.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                doneInputDescription();
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful reader configuration re-runs validation and routing. plug_card_by_chip
        // repeats nextStep with the type already in def. back returns to enterDesc and drops the
        // stored payment type, so the choice is offered again. Other results go to the parent.
        onActivityResultLog(requestCode, resultCode, data);
        if (requestCode == ViewLocator.config_reader_result_code) {
            if (resultCode == APIResult.success_config_reader.code) {
                doneInputDescription();
            }
        } else if (resultCode == APIResult.plug_card_by_chip.code) {
            nextStep();
        } else if (resultCode == APIResult.back.code) {
            setCurrentState(State.enterDesc);
            getIntent().removeExtra(Extras.paymentType);
            doneInputDescription(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void successSetupReaderType() {
        doneInputDescription();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the incoming extras before the parent's onCreate runs.
        Logger.log("PayActivity - onCreate");
        Logger.log(getIntent().getExtras());
        super.onCreate(savedInstanceState);
    }
}
