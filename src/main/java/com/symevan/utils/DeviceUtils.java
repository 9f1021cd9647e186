package com.symevan.utils;

import android.os.Build;

/**
 * What the phone is, for the workarounds some makers need.
 */
public final class DeviceUtils {
	/**
	 * These are raw Build values, as the maker set them.
	 */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
}
