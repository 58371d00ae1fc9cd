/*
 * Stand-in for the Google Play billing helper (billing services are not rebuilt): the purchases
 * owned and not yet consumed.
 */
package com.google.utils;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
