/*
 * Decides whether a newer app build exists by parsing an XML descriptor whose URL comes from
 * resources and comparing its version with the installed one. check4UpdateFix reports one outcome
 * to the handler: the network-unavailable text, "file_not_found", "ok" for a newer build, or "no".
 * The parsed descriptor is cached in the static appFix and reloaded only on request or when
 * nothing is cached. needUpdate reads that cache to build a dialog that opens the store page, so
 * its details appear only after an earlier load in the same process.
 */
package ru.drarelor.merchant.utils.updateapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.domain.deserialize.AppUpdateParser;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.common.utils.Msg;
import ru.drarelor.merchant.view.components.dialogs.Alert;

public class CheckUpdate {
    public static App appFix;

    private static String getAppXmlLink(Context context) {
        // The URL is the update_uri resource followed by the update_app_name resource and ".xml".
        return context.getString(R.string.update_uri) + context.getString(R.string.update_app_name) + ".xml";
    }

    public static String getMarketUri(Context context) {
        // The market: scheme with the package name opens the store app on this app's own page.
        return "market://details?id=" + context.getPackageName();
    }

    public static void check4UpdateFix(final Activity context, boolean check, UpdateHandler updateHandler) throws Exception {

        Logger.log("check4UpdateFix " + check);

        APIResult apiResult = Network.isNetworkAvailable(context);
        String errorMsg = "";

        if (!APIResult.network_is_available.equals(apiResult)) {
            errorMsg = context.getString(R.string.network_is_not_available);
            if (null != updateHandler) updateHandler.sendMessage(Msg.get(errorMsg, "error"));
            return;
        }

        // From here a null errorMsg means no outcome has been sent yet. The last check uses it to
        // send "no" only when no branch returned early.
        errorMsg = null;
        String appName = context.getString(R.string.update_app_name);
        // An empty update_app_name skips the download and the comparison, so the outcome is "no".
        if (null != appName && appName.length() > 0) {

            appFix = checkUpdate(check, appFix, getAppXmlLink(context));
            Logger.log("appFix " + appFix);

            BuildVersion curVersion = new BuildVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            Logger.log("curVersion " + curVersion);

            if (appFix != null) {
                if (appFix.getBuild().getBuildVersion() == null) {
                    errorMsg = "file_not_found";
                    if (null != updateHandler) updateHandler.sendMessage(Msg.get(errorMsg, errorMsg));
                    return;
                } else {
                    BuildVersion newVersion = new BuildVersion(appFix.getBuild().getBuildVersion());
                    // Only a version that isHigher places above the installed versionName gives
                    // "ok". Any other result falls through to "no".
                    if (newVersion.isHigher(curVersion, false)) {
                        errorMsg = "ok";
                        if (null != updateHandler) updateHandler.sendMessage(Msg.get(errorMsg, errorMsg));
                        return;
                    }
                }
            }
        }

        if (null == errorMsg && null != updateHandler) {
            errorMsg = "no";
            updateHandler.sendMessage(Msg.get(errorMsg, errorMsg));
        }
    }

    private static App checkUpdate(boolean check, App appFix, String fileLink) throws Exception {
        Logger.log("checkUpdate " + appFix + " " + fileLink);
        // Downloads when nothing is cached or a recheck is forced. Otherwise the descriptor passed
        // in is returned unchanged.
        if (appFix == null || check)
            appFix = AppUpdateParser.load(fileLink);
        return appFix;
    }

    public static boolean needUpdate(final Activity context) {
        // The prompt appears only when the starting intent carries updateAvailable set to true.
        // needInstallUpdate is passed to Alert.show as isCritical.
        if (context.getIntent().getBooleanExtra(Extras.updateAvailable, false)) {
            final boolean isCritical = context.getIntent().getBooleanExtra("needInstallUpdate", false);
            String title, description;
            final Build build = appFix != null ? appFix.getBuild() : null;
            // Without a descriptor (none loaded in this process) or a version in it, only a
            // generic prompt to update from the store is shown.
            if (build == null || build.getBuildVersion() == null) {
                Alert.show(context.getString(R.string.attention), context.getString(R.string.update_it), context.getString(R.string.ok),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CheckUpdate.getMarketUri(context))));
                            }
                        }, context, isCritical);
                return true;
            } else {
                // The text is the build description, a line of the form "version <v> from <date>"
                // in the app's strings and a blank line. Then comes one " - title" line for each
                // item, with its description indented below it.
                description = build.getDescription() + "\n";
                description += context.getString(R.string.version) + " " + build.getBuildVersion() + " " + context.getString(R.string.from) + " " + build.getBuildDate() + "\n\n";
                for (Item item : build.getItems())
                    description += " - " + item.getTitle() + "\n   " + item.getDescription() + "\n";
                title = build.getTitle();

                Alert.show(title, description, context.getString(R.string.ok),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CheckUpdate.getMarketUri(context))));
                            }
                        }, context, isCritical);
                return true;
            }
        }
        return false;
    }
}
