/*
 * Holds the payment data and the purchased items to print as one receipt; every field is public
 * and can be changed.
 */
package ru.drarelor.lib.print;

import java.util.ArrayList;

import ru.drarelor.merchant.common.PaymentType;

public class Receipt {
	public String transactionId;
	public String cardType;
	public String lastDigits;
	public PaymentType paymentType;
	public String fullDescription;
	public ArrayList<ReceiptItems> items;
	public double sum;
	/**
	 * Boxed, so credit can be null, while the primitive sum defaults to 0.
	 */
	public Double credit;

	public Receipt() {

	}

	public Receipt(String transactionId, String cardType, String lastDigits,
			PaymentType paymentType, String fullDescription, double sum,
			Double credit, ArrayList<ReceiptItems> items) {
		this.transactionId = transactionId;
		this.cardType = cardType;
		this.lastDigits = lastDigits;
		this.paymentType = paymentType;
		this.fullDescription = fullDescription;
		this.sum = sum;
		this.credit = credit;
		// The items list is stored by reference, so later changes the caller makes to it show up
		// here.
		this.items = items;
	}

}
