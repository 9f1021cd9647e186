/*
 * Declares what a printer backend offers: connecting by MAC address and PIN, closing the session,
 * reading receipt info, printing sales, refunds, X reports and typed complete receipts, and
 * releasing its resources.
 */
package ru.drarelor.lib.print;

import ru.drarelor.merchant.business.domain.print.Receipt4Print;
import ru.drarelor.merchant.business.domain.print.ReceiptType;

public interface IPrinterManager{
	
	public void tryConnect(String macAddress, String PIN);
	
	public void closeSession();

	public ReceiptInfo getReceiptInfo();

	public void printBuy(Receipt receipt);
	
	public void printXReport();
	
	public void printCompleteRecepit(ReceiptType type, Receipt4Print receipt);
	
	public void printHello();
	
	public void printRefund(Receipt receipt);

	public void destroy();
	
}
