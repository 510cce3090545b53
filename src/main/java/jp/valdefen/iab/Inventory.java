/*
 * Collects owned purchases in the order they arrive, and product details keyed by SKU; only
 * classes in this package can add to it.
 */
package jp.valdefen.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所持している購入と、そのアイテム情報。
 */
public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// Returns a copy, so callers can't change the stored list.
		return new ArrayList<Purchase>(mPurchases);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}
}
