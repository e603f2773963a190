package jp.co.norvitra.BNGI0227.util;

import java.util.ArrayList;
import java.util.List;

/** The owned, verified purchases that a query of the billing service found. */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
