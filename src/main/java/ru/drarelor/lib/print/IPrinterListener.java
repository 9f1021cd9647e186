/*
 * Callback for printer operations: success, an error with a code, or a progress message.
 */
package ru.drarelor.lib.print;

public interface IPrinterListener {
	
	public void success(String message);
	
	public void error(int errorCode, String message);
	
	public void inProgress(String message);
	
}
