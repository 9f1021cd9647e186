/*
 * Maps each app screen to the activity class that a build supplies, so shared code can start
 * screens without naming concrete classes. A few getters take a Context so the class can be chosen
 * at run time.
 */
package ru.drarelor.merchant;

import android.content.Context;
import android.widget.ArrayAdapter;

public interface IIntentCreator {
    Class getAuth();
    
    Class getActivation();
    Class getActivationNext();
    Class getSetupPrintActivity();
    Class getSetupDpp250Activity();
    
  
    
    Class getMainMenu();
    Class getCalendar();
    
    //Configuration activity
    Class getConfigReaderService();
    
    //Payments
    Class getPayments();
    Class getMakePayment(final Context activity);
    Class getMakePayment2();
    Class getMakePaymentNext();
    Class getConfirmCard();
    Class getReceipt();
    Class getReceiptBefore();
    
    Class getPaymentTypeMenu();
    
    ArrayAdapter getStatisticAdapter(final Context context);
    
    Class getPaymentInfo();
    
	Class getSignatureActivity();
	Class getPrintXReport(final Context context);
    /**
     * DefaultValue.doPrinting treats a null result as a build without a print screen and never
     * prints in that case.
     */
    Class getPrint(final Context context);
    
    Class getCardReader();
    Class getCardReaderService(final Context context);
    Class getQRCodeScanActivity();
    
    Class getCatalog();
    Class getCatalogItem();
    
    Class getPaymentByCash();

    Class getCloseSessionDPPActivity();
    Class getCloseSessionFPActivity();
}
