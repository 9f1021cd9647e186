/*
 * One receipt line: a short name, an optional full name, a quantity and a unit price.
 */
package ru.drarelor.lib.print;

public class ReceiptItems {

	public String name;
	public String fullName;
	public double quantity;
	public double oneUnitCost;

	public ReceiptItems() {

	}

	public ReceiptItems(String name, String fullName, double quantity,
			double oneUnitCost) {
		this.name = name;
		this.fullName = fullName;
		this.quantity = quantity;
		this.oneUnitCost = oneUnitCost;
	}

	/**
	 * Leaves fullName null, for callers that only have a short name.
	 */
	public ReceiptItems(String name, double quantity, double oneUnitCost) {
		this.name = name;
		this.quantity = quantity;
		this.oneUnitCost = oneUnitCost;
	}
}
