/*
 * Holds a product ID and its title as given; IabHelper fills it from Play product details.
 */
package jp.valdefen.iab;

/**
 * ストアのアイテム情報。
 */
public class SkuDetails {

	private final String mSku;
	private final String mTitle;

	public SkuDetails(String sku, String title) {
		mSku = sku;
		mTitle = title;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}
}
