/*
 * Carries printer state returned by a receipt query: a result code, fiscalization type, serial,
 * date, fiscal and paper flags, and the session, receipt and document numbers.
 */
package ru.drarelor.lib.print;

import java.util.Date;

import ru.drarelor.merchant.business.domain.FiscalizationType;

public class ReceiptInfo {

	public int 				result;
	public FiscalizationType type;
	public String 			serial;
	public Date 			date;
	public boolean 			isFiscal;
	public boolean 			isPaperPresent;

	public int 				session;
	public int 				docNumber;
	public int 				receiptNumber;
	
	public ReceiptInfo(){
		super();
	}
	
	/**
	 * receiptNumber comes before docNumber in the argument list, the reverse of the field order,
	 * so callers must match this order because both are ints and a swap still compiles.
	 */
	public ReceiptInfo(int result, FiscalizationType type, String serial,
			Date date, boolean isFiscal, boolean isPaperPresent, int session,
			int receiptNumber, int docNumber) {
		super();
		this.result = result;
		this.type = type;
		this.serial = serial;
		this.date = date;
		this.isFiscal = isFiscal;
		this.isPaperPresent = isPaperPresent;
		this.session = session;
		this.receiptNumber = receiptNumber;
		this.docNumber = docNumber;
	}
	
	/**
	 * Prints every field on one line for logging; a null type, serial or date prints as null.
	 */
	@Override
	public String toString(){
		return "ReceiptInfo: result "+result+" type '"+type+"' serial '"+serial+"' isFiscal "+isFiscal+" date '"+date+"' isPaperPreset "+isPaperPresent+" session "+session+" receiptNumber "+receiptNumber+" docNumber "+docNumber;
	}

}
