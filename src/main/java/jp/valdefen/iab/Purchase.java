/*
 * Parses a store purchase JSON into its order ID, product ID, payload and token, and keeps the raw
 * JSON and signature as given.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアの購入情報。購入時の developer payload は obfuscatedAccountId として届く。
 */
public class Purchase {

	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Only JSON that fails to parse throws; a missing field becomes "" through optString
		// instead of an error.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("obfuscatedAccountId");
		mToken = o.optString("purchaseToken");
		// The raw text and signature are kept as received; ValdefenDepositHelper sends and stores
		// exactly these two.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
