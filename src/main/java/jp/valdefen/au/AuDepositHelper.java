/*
 * Sends the two server-side steps of an au purchase to the app's payment server and reports each
 * outcome through a listener. prepareDepositAsync posts an item id and a time-based payload, and
 * postDepositAsync posts the signed receipt data of an AuPurchase. Both send the session sid as
 * mainToken through HttpPostAsyncTask and record an analytics page view. Both read the integer
 * "code" of the JSON reply into a result object. Failures are not thrown: they come back as a
 * result whose error title and message are string resource ids.
 */
package jp.valdefen.au;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.quizwiz.AnalyticsHelper;
import jp.valdefen.quizwiz.NetworkHelper;
import jp.valdefen.quizwiz.R;
import jp.valdefen.quizwiz.StartActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuDepositHelper {
	private final String TAG = "AuDepositHelper";
	/**
	 * Passed to every HttpPostAsyncTask this helper creates.
	 */
	private StartActivity mActivity;
	/**
	 * Supplies the session sid sent as mainToken and, for the post step, the version code sent as
	 * apv.
	 */
	private Config mConfig;

	public interface AuPrepareDepositFinishedListener {
		void onAuPrepareDepositFinished(AuPrepareResult result);
	}

	/**
	 * Outcome of the prepare step; errorTitle and errorMessage hold string resource ids and stay 0
	 * unless a failure sets them.
	 */
	public class AuPrepareResult {
		boolean successFlag;
		int statusCode;
		String itemId;
		String payload;
		int errorTitle;
		int errorMessage;

		public AuPrepareResult() {}

		public AuPrepareResult(boolean successFlag, int statusCode, String itemId, String payload) {
			this.successFlag = successFlag;
			this.statusCode = statusCode;
			this.itemId = itemId;
			this.payload = payload;
		}

		public boolean getSuccess() {
			return successFlag;
		}

		public void setSuccess(boolean flag) {
			this.successFlag = flag;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int sc) {
			this.statusCode = sc;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String id) {
			itemId = id;
		}

		public String getPayload() {
			return payload;
		}

		public void setPayload(String pl) {
			payload = pl;
		}

		public int getErrorTitle() {
			return errorTitle;
		}

		public void setErrorTitle(int t) {
			errorTitle = t;
		}

		public int getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage (int mes) {
			errorMessage = mes;
		}

		/**
		 * The prepare step accepts only code 100; any other code, including the 0 left when the
		 * reply cannot be parsed, counts as a failure.
		 */
		public boolean isValidStatusCode() {
			return statusCode == 100 ? true : false;
		}
	}

	public AuDepositHelper(StartActivity activity, Config config) {
		mActivity = activity;
		mConfig = config;
	}

	public void prepareDepositAsync(String commodityCode, final AuPrepareDepositFinishedListener listener) {
		// The same lowercased id is both sent and put into a successful result, e.g. "COIN_100"
		// becomes "coin_100".
		final String itemId = commodityCode.toLowerCase();
		// Current time in milliseconds as text, e.g. "1700000000000"; captured here so the success
		// result carries exactly the value that was posted.
		final String payload = String.valueOf(System.currentTimeMillis());

		List<NameValuePair> postData = new ArrayList<NameValuePair>(3);

		postData.add(new BasicNameValuePair("mainToken", mConfig.getSession().getSid()));
		postData.add(new BasicNameValuePair("payload", payload));
		postData.add(new BasicNameValuePair("itemId", itemId));

		final String url = NetworkHelper.getAuPurchaseRequestUrl();

		AnalyticsHelper.trackPageView("/depo/pre");

		HttpPostAsyncTask task = new HttpPostAsyncTask(mActivity, url, postData);
		task.setListener(new HttpRequestListener() {
			@Override
			public void onReceiveResponse(HttpPostAsyncTask request, String response) {
				// Success set here is provisional: the status-code branch below overwrites it in
				// every case.
				AuPrepareResult result = new AuPrepareResult();
				result.setSuccess(true);

				int statusCode;

				try {
					JSONObject jsonObj = new JSONObject(response);
					statusCode = jsonObj.getInt("code");
					result.setStatusCode(statusCode);
				} catch (JSONException e) {
					e.printStackTrace();
					result.setSuccess(false);
					result.setErrorTitle(R.string.payment_server_error_title);
					result.setErrorMessage(R.string.payment_server_error_message);
				}

				// Only on code 100 are itemId and payload attached, so a listener must check
				// getSuccess before reading them.
				if (result.isValidStatusCode()) {
					result.setSuccess(true);
					result.setItemId(itemId);
					result.setPayload(payload);
				} else {
					result.setSuccess(false);
					result.setErrorTitle(R.string.payment_server_error_title);
					result.setErrorMessage(R.string.payment_server_error_message);
				}

				if (listener != null) {
					listener.onAuPrepareDepositFinished(result);
				}
			}

			@Override
			public void onReceiveError(HttpPostAsyncTask request, Exception e) {
				AuPrepareResult result = new AuPrepareResult();
				result.setSuccess(false);
				result.setErrorTitle(R.string.network_error);
				result.setErrorMessage(R.string.network_error_occurred);

				if (listener != null) {
					listener.onAuPrepareDepositFinished(result);
				}
			}
		});
		task.execute();
	}

	public interface AuPostDepositFinishedListener {
		void onAuPostDepositFinished(AuPostDepositResult result);
	}

	/**
	 * Outcome of the post step; purchase and purchasedSku are set whenever a reply arrives, parsed
	 * or not, but stay null when the request itself fails.
	 */
	public class AuPostDepositResult {
		boolean successFlag;
		int statusCode;
		String purchasedSku;
		int errorTitle;
		int errorMessage;
		AuPurchase purchase;

		public boolean getSuccess() {
			return successFlag;
		}

		public void setSuccess(boolean flag) {
			this.successFlag = flag;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(int sc) {
			this.statusCode = sc;
		}

		public String getPurchasedSku() {
			return purchasedSku;
		}

		public void setPurchasedSku(String sku) {
			this.purchasedSku = sku;
		}

		public int getErrorTitle() {
			return errorTitle;
		}

		public void setErrorTitle(int t) {
			errorTitle = t;
		}

		public int getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage (int mes) {
			errorMessage = mes;
		}

		public AuPurchase getPurchase() {
			return purchase;
		}

		public void setAuPurchase(AuPurchase p) {
			purchase = p;
		}

		/**
		 * Codes 100, 300 and 203 count as accepted; 401 is checked separately by
		 * isAlreadyCancelled.
		 */
		public boolean isValidStatusCode() {
			return (statusCode == 100 ||
					statusCode == 300 ||
					statusCode == 203) ? (true) : (false);
		}

		public boolean isAlreadyCancelled() {
			return (statusCode == 401 ? true : false);
		}
	}

	public void postDepositAsync(final AuPurchase purchase, final AuPostDepositFinishedListener listener) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>(3);

		postData.add(new BasicNameValuePair("mainToken", mConfig.getSession().getSid()));
		// The receipt's original XML and its signature are sent as they are; apv carries the app's
		// version code as decimal text.
		postData.add(new BasicNameValuePair("signedData", purchase.mOriginalXml));
		postData.add(new BasicNameValuePair("signature", purchase.mSignature));
		postData.add(new BasicNameValuePair("apv", String.valueOf(mConfig.getVersionCode())));

		AnalyticsHelper.trackPageView("/depo/post");

		String url = NetworkHelper.getAuPurchaseDepositUrl();

		HttpPostAsyncTask task = new HttpPostAsyncTask(mActivity, url, postData);
		task.setListener(new HttpRequestListener() {
			@Override
			public void onReceiveResponse(HttpPostAsyncTask request, String response) {
				AuPostDepositResult result = new AuPostDepositResult();
				// Purchase and SKU are attached before parsing, so even a failed result tells the
				// listener which purchase it was for.
				result.setAuPurchase(purchase);

				result.setSuccess(true);
				// The SKU is taken from the first receipt of the purchase only, so the receipt
				// list needs at least one entry here.
				result.setPurchasedSku(AuReceipt.getOriginalItemId(purchase.getAuReceipt().get(0).mItemId));

				int statusCode;
				try {
					JSONObject jsonObj = new JSONObject(response);
					statusCode = jsonObj.getInt("code");
					result.setStatusCode(statusCode);
				} catch (JSONException e) {
					e.printStackTrace();
					result.setSuccess(false);
					result.setErrorTitle(R.string.payment_server_error_title);
					result.setErrorMessage(R.string.payment_server_error_message);
				}

				// Accepted codes and code 401 both end as success, so a listener that must tell
				// them apart reads getStatusCode or isAlreadyCancelled; e.g. 401 gives success
				// with no error ids, 500 gives failure with server error ids.
				if (result.isValidStatusCode()) {
					result.setSuccess(true);
				} else if (result.isAlreadyCancelled()) {
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
					result.setErrorTitle(R.string.payment_server_error_title);
					result.setErrorMessage(R.string.payment_server_error_message);
				}

				if (listener != null) {
					listener.onAuPostDepositFinished(result);
				}
			}

			@Override
			public void onReceiveError(HttpPostAsyncTask request, Exception e) {
				// Unlike the prepare step, a failed request here reports the server error texts,
				// and the result has no purchase or SKU.
				Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : " + e.getMessage());
				AuPostDepositResult result = new AuPostDepositResult();
				result.setSuccess(false);
				result.setErrorTitle(R.string.payment_server_error_title);
				result.setErrorMessage(R.string.payment_server_error_message);

				if (listener != null) {
					listener.onAuPostDepositFinished(result);
				}
			}
		});
		task.execute();
	}
}
