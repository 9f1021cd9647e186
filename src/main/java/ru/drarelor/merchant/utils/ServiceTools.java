package ru.drarelor.merchant.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Helpers to start, stop and look up the app's services.
 */
public class ServiceTools {

    public static final String LOCATION_SERVICE_ACTION(Context context) {
        // Prefixed with the package name, so each installed app id gets its own action.
        return context.getPackageName() + ".LOCATION_SERVICE";
    }

    /**
     * True when the manifest declares the service.
     */
    public static boolean isServiceAvailable(Context context, Class<?> service) {
        // An empty list means no service matches this component.
        return !context.getPackageManager().queryIntentServices(new Intent(context, service), 0).isEmpty();
    }

    public static boolean isRunningService(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps any running service out of the limit. The match is on the full
        // class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the action to the given component: a receiver gets it as a broadcast (start only), a
     * service is started or stopped.
     */
    public static void startStopService(Context context, boolean start, String action, Class<?> cls) {
        // The explicit class picks the target, and the action tells it what to do.
        Intent intent = new Intent(action).setClass(context, cls);
        // A receiver only receives starts. A stop aimed at a receiver sends nothing.
        if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            if (start) {
                context.sendBroadcast(intent);
            }
        } else if (start) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
