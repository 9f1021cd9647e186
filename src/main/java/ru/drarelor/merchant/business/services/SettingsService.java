/*
 * Supplies the settings screen with its list of entries and refreshes remote feature flags. load
 * builds the entries only from local Settings, the package name, resource flags and DefaultValue
 * checks, appends them in display order, and wraps them in a successful SettingResponse.
 * applicationFeatures asks the server for features when the network is available, copies the
 * delayed-signature flag into local Settings, and passes the response through the inherited
 * getResult.
 */
package ru.drarelor.merchant.business.services;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.domain.settings.RemoteSettings;
import ru.drarelor.merchant.business.domain.settings.Setting;
import ru.drarelor.merchant.business.domain.settings.SettingRequest;
import ru.drarelor.merchant.business.domain.settings.SettingResponse;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.view.TypeFace;

public class SettingsService extends ServiceBase {
    /**
     * Hidden so that every instance is created with a Context, which the inherited methods need in
     * the shared context field.
     */
    private SettingsService() {
    }

    public SettingsService(Context c) {
        this.context = c;
    }


    /**
     * Items are appended in a fixed order, and each optional entry depends on its own condition,
     * so changing or moving a condition changes which rows appear and where. The PIN and
     * reactivation entries always come first, unchecked.
     */
    public ResponseBase load(final Activity context) {

        final Settings settings = new Settings(context);
        List<Setting> items = new ArrayList<>();

        items.add(createItem(context.getString(R.string.code_pin), false, SettingType.pin));
        items.add(createItem(context.getString(R.string.reactivation), false, SettingType.activation));
        String appName = context.getPackageName();

        // && binds tighter than ||. The item shows for any package outside the three listed, or
        // for ru.drarelor.yandex when its typeface is ur.
        if (!"ru.drarelor.merchant.tanuki".equals(appName)
                && !"ru.yandex.mpos".equals(appName)
                && !"ru.drarelor.mpos.insurance".equals(appName)
                || "ru.drarelor.yandex".equals(appName) && TypeFace.ur.equals(settings.getTypeFace())
                ) {
            items.add(createItem(context.getString(R.string.save_desc_by_type), settings.getBool(SettingType.save_desc), SettingType.save_desc));
        }

        // valueOf throws IllegalArgumentException if the stored name matches no ReaderType
        // constant.
        ReaderType readerType = ReaderType.valueOf(settings.getReaderType());

        int readerTypeCount = DefaultValue.getReaderTypes(context).length;
        // The reader choice is offered only when more than one reader type is configured, since
        // with one there is nothing to pick.
        if (readerTypeCount > 1)
            items.add(createItem(context.getString(R.string.reader_type), settings.getBool(SettingType.reader_type), SettingType.reader_type));

        // Only the drd50 reader gets an initialisation entry.
        if (ReaderType.drd50.equals(readerType))
            items.add(createItem(context.getString(R.string.init_reader), settings.getBool(SettingType.init_reader), SettingType.init_reader));

        if (DefaultValue.isCashAvailable(context))
            items.add(createItem(context.getString(R.string.cash_payment), settings.isCashAvailable(), SettingType.cash_payment));

        if ("ru.drarelor.merchant".equals(appName) || "ru.drarelor.ecommerce".equals(appName)) {
            items.add(createItem(context.getString(R.string.lock_screen_pin_code), settings.isLockScreen(), SettingType.lock_screen));
        }
        if (context.getResources().getBoolean(R.bool.ofd_available))
            items.add(createItem(OFDStatus.getCaption(context, settings.getOFDRegStatus()), false, SettingType.ofd_status));

        // The braceless outer if governs the whole inner if/else, so the else belongs to
        // isFprintConfigured. This group appears only while OFD is not registered and the next
        // group only when it is, so at most one of them adds its print_x_report entry.
        if (("ru.drarelor.ecommerce".equals(appName) || "ru.svyazbank.mpos".equals(appName))
                && (settings.getOFDRegStatus() != OFDStatus.REGISTERED)
                && DefaultValue.isEcrEnabled(context)
        )
            if (settings.isFprintConfigured()) {
                items.add(createItem(context.getString(R.string.disconnect_ecr), settings.getBool(SettingType.disconnect_ecr), SettingType.disconnect_ecr));
                items.add(createItem(context.getString(R.string.close_session), settings.getBool(SettingType.close_session), SettingType.close_session));
                items.add(createItem(context.getString(R.string.print_x_report), settings.getBool(SettingType.print_x_report), SettingType.print_x_report));
            } else
                items.add(createItem(context.getString(R.string.connect_ecr), settings.getBool(SettingType.connect_ecr), SettingType.connect_ecr));

        // When OFD is registered, the entries switch between connect and disconnect/close/report
        // depending on whether the dpp250 device is configured.
        if (("ru.drarelor.ecommerce".equals(appName) || "ru.sbrf.mpos".equals(appName) || "ru.svyazbank.mpos".equals(appName))
                && (settings.getOFDRegStatus() == OFDStatus.REGISTERED)
            ) // ofd
        {
            if (settings.isDpp250Configured()) {
                items.add(createItem(context.getString(R.string.disconnect_dpp250), settings.getBool(SettingType.disconnect_dpp250), SettingType.disconnect_dpp250));
                items.add(createItem(context.getString(R.string.close_session_ofd), settings.getBool(SettingType.close_session_ofd), SettingType.close_session_ofd));
                items.add(createItem(context.getString(R.string.print_x_report), settings.getBool(SettingType.print_x_report), SettingType.print_x_report));
            } else {
                items.add(createItem(context.getString(R.string.connect_dpp250), settings.getBool(SettingType.connect_dpp250), SettingType.connect_dpp250));
            }

        }

        if (("ru.drarelor.ecommerce".equals(appName) || "ru.svyazbank.mpos".equals(appName)) && (settings.getOFDRegStatus() == OFDStatus.REGISTERED)
            ) // ofd
        {
            items.add(createItem(context.getString(R.string.history_shift), settings.getBool(SettingType.history_shift), SettingType.history_shift));
        }

        // The caption itself carries the state as enabled or disabled text, and the item is always
        // unchecked.
        if (!"ru.openpay.mpos".equals(appName)
                && !"ru.telvoro.mpos".equals(appName)
                && !"ru.sbrf.mpos".equals(appName)
                && !"ru.drarelor.mpos.insurance".equals(appName)) {
            String delayedSignatureStatus = settings.isDelayedSignatureEnabled() ? context.getString(R.string.delay_signature_enabled) : context.getString(R.string.delay_signature_disabled);

            items.add(createItem(delayedSignatureStatus, false, SettingType.delayed_signature_status));
        }

        SettingResponse result = new SettingResponse();
        result.result = APIResult.success;
        // Handles a response that may already hold a settings list, appending to it in that case.
        if (result.settings == null) result.settings = items;
        else result.settings.addAll(items);

        return result;
    }

    /**
     * Asks the server for feature flags only when the network check does not report it
     * unavailable. When offline, the answer is network_is_not_available.
     */
    public ResponseBase applicationFeatures(Context context, String deviceHash) {
        Settings settings = new Settings(context);

        SettingResponse result = new SettingResponse();
        // Statuses are compared by code, so any status other than network_is_not_available lets
        // the request go out.
        if (APIResult.network_is_not_available.code != Network.isNetworkAvailable(context).code) {
            SettingRequest rq = new SettingRequest(settings.getMerchantId(), settings.getDeviceId(), deviceHash);
            // A null return would throw at the remoteSettings check.
            result = Connector.execute(context, RequestHelper.APPLICATION_FEATURES_URL(context), rq.toString(), SettingResponse.class);
            if (result.remoteSettings != null) {
                // The flag is saved locally before getResult runs, so it is stored even if
                // getResult then replaces the response because of a server error.
                save(context, result.remoteSettings);
            }
        } else {
            result.result = APIResult.network_is_not_available;
        }
        // The offline branch already has its result set, so getResult returns it unchanged; a
        // server reply goes through the usual success or error mapping.
        return getResult(result);
    }

    /**
     * Overloads the inherited save; only the DelayedSignatureEnabled value is copied into local
     * Settings.
     */
    private void save(Context c, RemoteSettings remoteSettings) {
        Settings settings = new Settings(c);
        settings.setUp(Settings.Key.DelayedSignatureEnabled, remoteSettings.DelayedSignatureEnabled);
    }

    /**
     * Bundles the title, check state and type into one entry for the list.
     */
    private Setting createItem(String title, boolean checked, SettingType type) {
        Setting item = new Setting();
        item.title = title;
        item.checked = checked;
        item.type = type;
        return item;
    }
}
