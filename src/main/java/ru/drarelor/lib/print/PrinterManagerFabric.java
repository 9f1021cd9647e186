package ru.drarelor.lib.print;

import android.content.Context;

/**
 * Makes the fiscal printer manager whose class name the printer settings give.
 */
public class PrinterManagerFabric {

	/**
	 * Returns null when the class name is null or names no manager that can be made.
	 */
	public static IPrinterManager createPrinterManager(String className, IPrinterListener listener, Context context) {
		try {
			// The class needs a public constructor taking (IPrinterListener, Context). Any lookup,
			// constructor or cast failure gives null.
			return (IPrinterManager) Class.forName(className).getConstructor(IPrinterListener.class, Context.class).newInstance(listener, context);
		} catch (Exception e) {
			return null;
		}
	}
}
