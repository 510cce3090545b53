/*
 * Wraps one Play Billing client for in-app products. startSetup creates and connects the client,
 * every later call uses it, so startSetup must come first, and dispose ends it. A purchase first
 * looks up the product details, then launches the billing flow. The outcome arrives in
 * onPurchasesUpdated, which passes it to the listener stored for that flow. Inventory queries
 * collect paid purchases and can add their titles; consumes report for each purchase, or once for
 * a list after all are done.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * In-app Billing のヘルパー。Play Billing のクライアントで購入、在庫の確認、消費を行う。
 * 結果はすべてメインスレッドでリスナーに返る。
 */
public class IabHelper implements PurchasesUpdatedListener {

	private static final String TAG = "IabHelper";

	public static final String ITEM_TYPE_INAPP = BillingClient.ProductType.INAPP;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private interface ProductDetailsListener {
		void onProductDetails(BillingResult result, List<ProductDetails> details);
	}

	private final Context mContext;
	/** Play のライセンスキー(公開鍵)。渡されたまま保持する */
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Created by startSetup and set to null by dispose. All query, purchase and consume calls use
	 * it, so they need a new startSetup after dispose.
	 */
	private BillingClient mClient;
	/**
	 * Listener of the purchase flow in progress. It is set once product details are found and
	 * cleared when onPurchasesUpdated delivers a result, so only one flow can be answered at a
	 * time.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// This helper is itself the purchases listener, so every purchase update from the client
		// goes to onPurchasesUpdated.
		mClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
		mClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				logDebug("Setup finished: " + billingResult.getResponseCode());
				if (listener != null) {
					// The Billing response code is passed through, so setup counts as a success
					// only when the code is OK.
					listener.onIabSetupFinished(new IabResult(billingResult.getResponseCode(), "Setup"));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect is only logged; nothing here reconnects.
				logDebug("Billing service disconnected.");
			}
		});
	}

	public void dispose() {
		if (mClient != null) {
			mClient.endConnection();
		}
		mClient = null;
		mPurchaseListener = null;
	}

	/**
	 * Play Billing の購入結果は onPurchasesUpdated に届くので、ここで扱う結果はない。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * 購入を開始する。extraData は developer payload として obfuscatedAccountId で送る。
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		queryProductDetails(Collections.singletonList(sku), new ProductDetailsListener() {
			@Override
			public void onProductDetails(BillingResult result, List<ProductDetails> details) {
				// Reports failure without launching when the lookup fails or the product is
				// unknown.
				if (result.getResponseCode() != BillingResponseCode.OK || details.isEmpty()) {
					// Example: a lookup that returns OK with an empty list gives ITEM_UNAVAILABLE;
					// a lookup that returns SERVICE_UNAVAILABLE passes that code on.
					int response = (result.getResponseCode() != BillingResponseCode.OK) ? result.getResponseCode() : BillingResponseCode.ITEM_UNAVAILABLE;
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
					return;
				}
				// Stored just before launching, so a failed lookup never leaves a listener behind.
				// Starting another flow before this one finishes replaces it.
				mPurchaseListener = listener;
				BillingFlowParams params = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(Collections.singletonList(
								BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build()))
						.setObfuscatedAccountId(extraData)
						.build();
				// The purchase outcome does not come from this call; it arrives later through
				// onPurchasesUpdated.
				mClient.launchBillingFlow(act, params);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
		// Taking and clearing the listener first means each flow is answered once. Updates that
		// arrive with no flow in progress are dropped.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener == null) {
			return;
		}

		int response = billingResult.getResponseCode();
		if (response != BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
			// OK with no purchases is reported as ERROR, so the caller's isSuccess check fails
			// instead of seeing success with a null purchase.
			listener.onIabPurchaseFinished(new IabResult(response == BillingResponseCode.OK ? BillingResponseCode.ERROR : response, "Purchase failed"), null);
			return;
		}
		// Only the first purchase in the update is reported.
		com.android.billingclient.api.Purchase p = purchases.get(0);
		// 支払い済み(PURCHASED)でない購入(PENDING など)は失敗として返す
		if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
			listener.onIabPurchaseFinished(new IabResult(BillingResponseCode.ERROR, "Purchase not paid"), null);
			return;
		}
		try {
			// The store's original JSON and signature go into the wrapper unchanged, so they can
			// be sent on to the server.
			listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(p.getOriginalJson(), p.getSignature()));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BillingResponseCode.ERROR, "Failed to parse purchase data"), null);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, listener);
	}

	/**
	 * 所持している購入を取得する。querySkuDetails なら、それらのアイテム情報も取得する。
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// Lists only the in-app purchases owned by the account; the callback below decides whether
		// a second query for details runs.
		mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ITEM_TYPE_INAPP).build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
				if (billingResult.getResponseCode() != BillingResponseCode.OK) {
					listener.onQueryInventoryFinished(new IabResult(billingResult.getResponseCode(), "Error refreshing inventory"), null);
					return;
				}

				final Inventory inv = new Inventory();
				List<String> skus = new ArrayList<String>();
				for (com.android.billingclient.api.Purchase p : purchases) {
					// 支払い済みの購入だけを在庫に入れる
					if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
						continue;
					}
					try {
						Purchase purchase = new Purchase(p.getOriginalJson(), p.getSignature());
						inv.addPurchase(purchase);
						skus.add(purchase.getSku());
					} catch (JSONException e) {
						// An unreadable purchase is logged and skipped, so the rest of the
						// inventory is still returned.
						Log.e(TAG, "Failed to parse purchase data: " + p.getOriginalJson());
					}
				}

				// Example: querySkuDetails is true but there are no paid purchases, so the detail
				// query is skipped and OK is reported with an empty inventory.
				if (!querySkuDetails || skus.isEmpty()) {
					listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.OK, "Inventory refresh successful"), inv);
					return;
				}
				queryProductDetails(skus, new ProductDetailsListener() {
					@Override
					public void onProductDetails(BillingResult result, List<ProductDetails> details) {
						for (ProductDetails d : details) {
							inv.addSkuDetails(new SkuDetails(d.getProductId(), d.getTitle()));
						}
						// This code comes from the detail query, so a failed detail lookup reports
						// failure even though the inventory already holds the purchases.
						listener.onQueryInventoryFinished(new IabResult(result.getResponseCode(), "Inventory refresh"), inv);
					}
				});
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
		mClient.consumeAsync(params, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				logDebug("Consumed " + purchase.getSku() + ": " + billingResult.getResponseCode());
				listener.onConsumeFinished(purchase, new IabResult(billingResult.getResponseCode(), "Consume " + purchase.getSku()));
			}
		});
	}

	/**
	 * まとめて消費し、すべて終わったら購入と結果を同じ順で返す。
	 */
	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		// Copies the list, and each callback writes only its own slot, so results line up with
		// targets whatever order the consumes finish in. The counter lives in an array so the
		// inner callbacks can decrement it.
		final List<Purchase> targets = new ArrayList<Purchase>(purchases);
		final IabResult[] results = new IabResult[targets.size()];
		final int[] remaining = { targets.size() };
		for (int i = 0; i < targets.size(); i++) {
			final int index = i;
			consumeAsync(targets.get(i), new OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					results[index] = result;
					// Example: with three purchases, the last callback to arrive drops remaining
					// from 1 to 0 and calls the listener once. An empty list starts no consume, so
					// the listener is never called.
					if (--remaining[0] == 0) {
						listener.onConsumeMultiFinished(targets, Arrays.asList(results));
					}
				}
			});
		}
	}

	private void queryProductDetails(List<String> skus, final ProductDetailsListener listener) {
		// Builds one in-app product entry per SKU and sends them all in one request; the Billing
		// result and list go to the listener unchanged.
		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		for (String sku : skus) {
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(ITEM_TYPE_INAPP).build());
		}
		mClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
				listener.onProductDetails(billingResult, productDetailsList);
			}
		});
	}
}
