/*
 * Runs the server side of a Play purchase in two POSTs that each carry the session ID. Prepare
 * registers the product with a fresh payload, and post sends the signed purchase JSON. Callers get
 * a result object built from the reply's "code" field; a network failure gives an unsuccessful
 * result. Purchases not yet deposited are kept in preferences so they can be listed and sent
 * again. A post removes one once the server accepts it or reports it as cancelled.
 */
package jp.valdefen.quizwiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.iab.Purchase;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の入金をサーバで二往復で行う。prepare でアイテムと payload を登録し、post で
 * 署名付きの購入情報を送る。
 * 入金が済んでいない購入は depohelper に注文IDをキーとして保存し、サーバが受け付けるか
 * キャンセル済みと答えたら消す。
 */
public class ValdefenDepositHelper {
	private final String TAG = "ValdefenDepositHelper";

	private static final String PREF_NAME = "depohelper";
	private static final String PURCHASE_JSON_KEY_SIGNATURE = "signature";
	private static final String PURCHASE_JSON_KEY_ORGJSON = "orgjson";

	private StartActivity mActivity;
	private Config mConfig;

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	/**
	 * errorTitle と errorMessage は文字列リソースのID。未設定なら0。
	 */
	public class PrepareResult {
		/**
		 * Fields default to false, 0 and null, so a failed request leaves successFlag false and
		 * statusCode 0 unless they are set below.
		 */
		boolean successFlag;
		int statusCode;
		String itemId;
		String payload;
		int errorTitle;
		int errorMessage;

		public boolean getSuccess() {
			return successFlag;
		}

		public String getItemId() {
			return itemId;
		}

		public String getPayload() {
			return payload;
		}

		public int getErrorTitle() {
			return errorTitle;
		}

		public int getErrorMessage() {
			return errorMessage;
		}

		/** 100 だけが準備完了 */
		public boolean isValidStatusCode() {
			return statusCode == AppConsts.IAB_STATUS_SUCCESS;
		}
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	public class PostDepositResult {
		/**
		 * Filled in by postDepositAsync; purchase and purchasedSku stay null when the request
		 * itself fails.
		 */
		boolean successFlag;
		int statusCode;
		String purchasedSku;
		Purchase purchase;

		public boolean getSuccess() {
			return successFlag;
		}

		public String getPurchasedSku() {
			return purchasedSku;
		}

		public Purchase getPurchase() {
			return purchase;
		}

		/** 100, 300, 203 は受付済み。101 は入金済み(AppConsts.IAB_STATUS_PURCHASED_ALREADY) */
		public boolean isValidStatusCode() {
			return statusCode == AppConsts.IAB_STATUS_SUCCESS || statusCode == 300 || statusCode == 203
					|| statusCode == AppConsts.IAB_STATUS_PURCHASED_ALREADY;
		}

		/** 401 はキャンセル済み。success は true で返る */
		public boolean isAlreadyCancelled() {
			return statusCode == 401;
		}
	}

	public ValdefenDepositHelper(StartActivity activity) {
		mActivity = activity;
		mConfig = activity.getConfig();
	}

	/**
	 * payload は現在時刻(ミリ秒)の文字列。送ったものと同じ値を結果で返す。
	 */
	public void prepareDepositAsync(final String productId, final PrepareDepositFinishedListener listener) {
		final String payload = String.valueOf(System.currentTimeMillis());

		Map<String, String> postData = new HashMap<String, String>();
		// Every request to the server carries the saved session ID as mainToken; it is empty text
		// until a session is stored.
		postData.put("mainToken", mConfig.getSession().getSid());
		postData.put("payload", payload);
		postData.put("itemId", productId);

		HttpPostAsyncTask task = new HttpPostAsyncTask(mActivity, NetworkHelper.getUrlForPrepareDeposit(), postData);
		task.setListener(new HttpRequestListener() {
			@Override
			public void onReceiveResponse(HttpPostAsyncTask request, String response) {
				PrepareResult result = new PrepareResult();
				try {
					// If the body is not JSON or has no "code", statusCode stays 0 and the result
					// becomes a server error below.
					result.statusCode = new JSONObject(response).getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// itemId と payload は 100 のときだけ付く
				if (result.isValidStatusCode()) {
					result.successFlag = true;
					result.itemId = productId;
					result.payload = payload;
				} else {
					// Example: {"code": 500} gives successFlag false with the payment server error
					// strings; only IAB_STATUS_SUCCESS fills in itemId and payload.
					result.errorTitle = R.string.payment_server_error_title;
					result.errorMessage = R.string.payment_server_error_message;
				}

				if (listener != null) {
					listener.onPrepareDepositFinished(result);
				}
			}

			@Override
			public void onReceiveError(HttpPostAsyncTask request, Exception e) {
				PrepareResult result = new PrepareResult();
				// Network failures use the network error strings instead, so the caller can tell
				// the two kinds of failure apart.
				result.errorTitle = R.string.network_error;
				result.errorMessage = R.string.network_error_occurred;

				if (listener != null) {
					listener.onPrepareDepositFinished(result);
				}
			}
		});
		task.execute();
	}

	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("mainToken", mConfig.getSession().getSid());
		postData.put("signedData", purchase.getOriginalJson());
		postData.put("signature", purchase.getSignature());
		// The API version sent is always 3, with the app version code sent as apv.
		postData.put("iabver", "3");
		postData.put("apv", String.valueOf(mConfig.getVersionCode()));

		HttpPostAsyncTask task = new HttpPostAsyncTask(mActivity, NetworkHelper.getUrlForDeposit(), postData);
		task.setListener(new HttpRequestListener() {
			@Override
			public void onReceiveResponse(HttpPostAsyncTask request, String response) {
				PostDepositResult result = new PostDepositResult();
				result.purchase = purchase;
				result.purchasedSku = purchase.getSku();
				try {
					// A reply without a readable code leaves 0, which is neither accepted nor
					// cancelled, so the stored purchase stays for a later retry.
					result.statusCode = new JSONObject(response).getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Example: code 401 is not a valid code but still counts as success, and the
				// stored purchase is removed just as for 100 or 101.
				if (result.isValidStatusCode() || result.isAlreadyCancelled()) {
					result.successFlag = true;
					removeUndepositedPurchase(purchase);
				}

				if (listener != null) {
					listener.onPostDepositFinished(result);
				}
			}

			@Override
			public void onReceiveError(HttpPostAsyncTask request, Exception e) {
				Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : " + e.getMessage());
				// レスポンスが無いので購入とSKUは付けない
				PostDepositResult result = new PostDepositResult();

				if (listener != null) {
					listener.onPostDepositFinished(result);
				}
			}
		});
		task.execute();
	}

	private SharedPreferences getPreferences() {
		return mActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 入金前の購入を保存する。値は {"signature": 署名, "orgjson": 購入情報}。
	 */
	public void addUndepositedPurchase(Purchase purchase) {
		// Keys are order IDs, so saving the same purchase twice overwrites one entry instead of
		// adding a second.
		JSONObject json = new JSONObject();
		try {
			json.put(PURCHASE_JSON_KEY_SIGNATURE, purchase.getSignature());
			json.put(PURCHASE_JSON_KEY_ORGJSON, purchase.getOriginalJson());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		getPreferences().edit().putString(purchase.getOrderId(), json.toString()).commit();
	}

	/**
	 * 保存されている入金前の購入。読めないものは消す。
	 */
	public ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> result = new ArrayList<Purchase>();
		// Every entry in the file is read; each must be a string that holds the signature and
		// original JSON saved by addUndepositedPurchase.
		for (Map.Entry<String, ?> e : getPreferences().getAll().entrySet()) {
			try {
				JSONObject json = new JSONObject((String) e.getValue());
				result.add(new Purchase(json.getString(PURCHASE_JSON_KEY_ORGJSON), json.getString(PURCHASE_JSON_KEY_SIGNATURE)));
			} catch (JSONException ex) {
				// An entry that fails to parse is deleted so it is not read again; the other
				// entries are still returned.
				getPreferences().edit().remove(e.getKey()).commit();
			}
		}
		return result;
	}

	private void removeUndepositedPurchase(Purchase purchase) {
		// Removes the entry by the order ID parsed from the purchase JSON, the same key that
		// addUndepositedPurchase used.
		getPreferences().edit().remove(purchase.getOrderId()).commit();
	}
}
