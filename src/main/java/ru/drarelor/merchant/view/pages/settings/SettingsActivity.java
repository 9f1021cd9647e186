/*
 * Settings screen. initView clears the table and refills it from the list that SettingsService
 * loads. It passes this activity to Builder.fillTable as the CheckedHandler, so every tap or
 * check-box change comes back to Check. Check switches on the setting's type: it opens another
 * screen, stores a flag, or shows the reader chooser. Changes that alter the list itself call
 * initView again to rebuild it.
 */
package ru.drarelor.merchant.view.pages.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.TableLayout;

import java.util.Date;

import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.domain.settings.Setting;
import ru.drarelor.merchant.business.domain.settings.SettingResponse;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.business.services.SettingsService;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.components.dialogs.Chooser;

/**
 * Settings list: PIN change, reactivation, check boxes stored in the settings, reader type and
 * reader set-up, OFD status, and the cash register / printer items of the builds that have them.
 * The list is rebuilt each time the screen is shown.
 */
public class SettingsActivity extends AActivity implements CheckedHandler {

    /**
     * There is no one-time set-up here; the table is built only in initView.
     */
    @Override
    protected void create() {
    }

    @Override
    protected void initView() {
        TableLayout table = (TableLayout) findViewById(R.id.settingsTable);
        // Clearing first stops the rows from being added a second time when initView runs again
        // after a change.
        table.removeAllViews();
        // The load result is cast to SettingResponse. This activity is passed as the context and
        // also as the handler for clicks.
        Builder.fillTable(((SettingResponse) new SettingsService(this).load(this)).settings, table, this, this);
    }

    @Override
    public void Check(Setting setting) {
        SettingType type = setting.type;
        if (type == SettingType.pin) {
            ViewLocator.goToChangePin(this);
        } else if (type == SettingType.activation) {
            ViewLocator.goToActivation(this, false);
        } else if (type == SettingType.save_desc || type == SettingType.cash_payment || type == SettingType.lock_screen) {
            settings.setUp(type.getType(), setting.checked);
        } else if (type == SettingType.reader_type) {
            // The array is final so that the Handler looks up the same list the adapter shows.
            final ReaderType[] readerTypes = DefaultValue.getReaderTypes(this);
            Chooser.show(new ReaderArrayAdapter(this, readerTypes), getString(R.string.reader_type_select), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int index = msg.getData().getInt("index");
                    // Only an index inside the array is acted on; any other value, such as -1,
                    // leaves the setting and the list untouched.
                    if (index > -1 && index < readerTypes.length) {
                        settings.setReaderType(readerTypes[index].value());
                        // Picking drd50 also opens the reader configuration straight away.
                        if (readerTypes[index] == ReaderType.drd50)
                            ViewLocator.goToConfigReader(getActivity(), true);
                        // The list is rebuilt so that it shows the newly chosen reader type.
                        initView();
                    }
                }
            }, this, false);
        } else if (type == SettingType.init_reader) {
            ViewLocator.goToConfigReader(this, true);
        } else if (type == SettingType.connect_ecr) {
            ViewLocator.goToConfigECR(this, getIntent());
        } else if (type == SettingType.disconnect_ecr) {
            // After the stored connection is forgotten, the list is rebuilt so the items match the
            // new state.
            settings.forgotFprint();
            initView();
        } else if (type == SettingType.close_session) {
            ViewLocator.goToCloseSessionECR(this, getIntent());
        } else if (type == SettingType.print_x_report) {
            ViewLocator.goToPrintXReport(this, new Date());
        } else if (type == SettingType.connect_dpp250) {
            ViewLocator.goToConfigDpp250(this, getIntent());
        } else if (type == SettingType.disconnect_dpp250) {
            // Same pattern as the other disconnect item: forget, then rebuild the list.
            settings.forgotDpp250();
            initView();
        } else if (type == SettingType.close_session_ofd) {
            ViewLocator.goToCloseSessionDPP(this);
        } else if (type == SettingType.history_shift) {
            ViewLocator.goToShiftReports(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the screens opened here are only logged.
        onActivityResultLog(requestCode, resultCode, data);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.settings_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.settings);
    }
}
