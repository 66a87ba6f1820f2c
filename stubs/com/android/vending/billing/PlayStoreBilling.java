/*
 * Stand-in for Google Play in-app billing, which is not rebuilt here. Every purchase is answered
 * as not paid. Only a test's own call to recordPurchaseForTest marks a product as bought, and
 * only for the running process.
 */
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class PlayStoreBilling {
	public interface PurchaseListener {
		void purchaseFinished(String sku, boolean purchased);
	}

	private static final Set<String> purchased = new HashSet<String>();

	private PlayStoreBilling() {
	}

	public static synchronized boolean isPurchased(String sku) {
		return purchased.contains(sku);
	}

	public static void purchase(String sku, PurchaseListener listener) {
		listener.purchaseFinished(sku, isPurchased(sku));
	}

	public static synchronized void recordPurchaseForTest(String sku) {
		purchased.add(sku);
	}
}
