/*
 * Connects a Unity game to a Play Billing controller, records each purchase on the game server,
 * and reports every outcome back to Unity. The public static entry points set the shared flags
 * isRestore, isPromoAndPoint and isShowRestoreDialog, then ask the controller to check inventory.
 * The anonymous listener built in Init reads those flags when the controller calls back. Each
 * purchase it receives is posted to a deposit URL, and a success code leads to consuming the
 * purchase. Results go to the "ItemShop" and "GameManager" Unity objects, with AlertDialogs posted
 * through mUiHandler. Init must run before the other entry points, and purchases saved in
 * preferences are offered for recovery before any new inventory check.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.quizwiz.AppConsts;
import jp.valdefen.quizwiz.NetworkHelper;
import jp.valdefen.quizwiz.R;
import jp.valdefen.quizwiz.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper{

	private static final String TAG = "BillingHelper";

	/**
	 * Preferences file read by getUnDepositedPurchase: each key is used as an order id for
	 * removal, and each value is JSON with "signature" and "orgjson" fields.
	 */
	private static final String DEPO_PREF_NAME = "depohelper";
	
	private final static boolean isShowNativeCompleteDialog = true;
	private final static boolean isShowNativeErrorDialog = true;

	/**
	 * Created in Init. Only destroy and resetRunning check it for null, so every other entry point
	 * needs Init to have run first.
	 */
	private static BillingController billingController;

	/**
	 * Value of the server's JSON "code" that counts as a successful deposit; the deposit listeners
	 * also accept several other codes.
	 */
	private static final int DEPOSIT_RESPONSE_CODE_OK = 100;

	/**
	 * Positive result types mark successful outcomes reported by the controller; RESULT_TYPE_OK
	 * and the negative values below are handled separately.
	 */
	private static final int RESULT_TYPE_NEW_PURCHASE = 1;
	private static final int RESULT_TYPE_RESTORE = 2;
	private static final int RESULT_TYPE_CAN_START_BILLING = 3;

	private static final int RESULT_TYPE_OK = 0;
	private static final int RESULT_TYPE_CALL_QUERY_PRODUCT_DETAILS = -2;
	private static final int RESULT_TYPE_API_ERROR = -3;
	private static final int RESULT_TYPE_ALREADY_RUNNING = -4;
	private static final int RESULT_TYPE_ITEM_NOT_FOUND = -5;
	private static final int RESULT_TYPE_NW_NOT_REACHABLE = -6;
	private static final int RESULT_TYPE_NO_PERMITTED = -7;
	private static final int RESULT_TYPE_ANOTHER_ERROR = -8;
	private static final int RESULT_TYPE_USER_CANCELLED = -1; // -1をuser cancelledにするためには、他のエラー定数を-2以下にする必要がある

	/**
	 * These mirror the Play Billing library's BillingResponseCode values.
	 */
	private static final int RESPONSE_CODE_OK = 0;
	private static final int RESPONSE_CODE_USER_CANCELED = 1;
	private static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = 2;
	private static final int RESPONSE_CODE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_CODE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_CODE_DEVELOPER_ERROR = 5;
	private static final int RESPONSE_CODE_ERROR = 6;
	private static final int RESPONSE_CODE_ITEM_ALREADY_OWNED = 7;
	private static final int RESPONSE_CODE_ITEM_NOT_OWNED = 8;

	private static final int RESPONSE_CODE_FEATURE_NOT_SUPPORTED = -2;
	private static final int RESPONSE_CODE_SERVICE_DISCONNECTED = -1;

	private static final int RESPONSE_CODE_NETWORK_ERROR = 12;

	/**
	 * Set by Init. Used for strings, preferences and dialogs, and cast to StartActivity when
	 * posting, so it must be a StartActivity.
	 */
	private static Activity mActivity;
	/**
	 * True after CheckInventory or CheckAndGivePromotionItems and false after StartBilling;
	 * showCompleteDialog reads it to choose between restore and purchase wording.
	 */
	private static boolean isRestore;
	/**
	 * Read only by showNoRestoredDialog to decide whether the "nothing to restore" dialog appears.
	 */
	private static boolean isShowRestoreDialog;

	/**
	 * Decides which purchases getRestorePurchases keeps, and whether point products post to the
	 * point URL instead of the deposit URL.
	 */
	private static boolean isPromoAndPoint;

	/**
	 * Created with no Looper argument, so it posts to the thread that called Init; dialogs shown
	 * through it need that thread to be the UI thread.
	 */
	private static Handler mUiHandler;

	public static void destroy(){
		if(billingController != null){
			billingController.destroy();
		}
	}

	/**
	 * Called after an empty buyItem message when a flow ends with nothing to deposit, or when an
	 * error dialog created with isReset closes.
	 */
	public static void resetRunning(){
		if(billingController != null){
			billingController.resetRunning();
		}
	}

	// TODO 引数を減らす
	public static void Init(Activity activity) throws Exception {
		// The activity and handler must be set before the controller exists, because its callbacks
		// can show dialogs that read them.
		mActivity = activity;
		mUiHandler = new Handler();

		// The listener refers to the static billingController, which is assigned here before init
		// is called, so callbacks made during init can already use it.
		billingController = new BillingController(activity, new BillingResultListener() {

			@Override
			public void onSetupFinished() {
				// Asks for details of every id in AppConsts.itemCodeId; GetProductNameById later
				// reads titles through getProductDetails.
				List<String> skuList = Arrays.asList(AppConsts.itemCodeId);
				billingController.queryProductDetails(skuList);
			}

			@Override
			public void onProductDataReceived(List<ProductDetails> productDetailsList,
					int responseCode) {
				// 今は使わない
				Log.d(TAG, "on Product Data Received.");
			}

			@Override
			public void onInventoryChecked(
					List<Purchase> purchases, // queryPurchaseで返ったシェルフアイテムのリスト
					int resultType, // queryPurchaseの結果タイプ
					int responseCode, // queryPurchaseの結果responseCode
					boolean onIntent,
					String productId,
					String userId) {

				Log.d(TAG, "on Inventory Checked.");
				// A CAN_START_BILLING result with both ids empty comes from CheckInventory or
				// CheckAndGivePromotionItems, which pass "" and "", so there is no purchase to
				// start. A call from StartBilling carries ids and starts billing for them.
				if(resultType ==  RESULT_TYPE_CAN_START_BILLING){

					if(productId.isEmpty() && userId.isEmpty()){
						// 汎用はダイアログ経由
						showNoRestoredDialog();
					}else{
						billingController.startBilling(productId, userId);
					}

				}else if(resultType == RESULT_TYPE_RESTORE && !onIntent){

					// リストア
					ArrayList<Purchase> restore = getRestorePurchases(purchases);
					// None of the returned purchases matches the current mode, for example only
					// promo items during a plain restore. Unity is told there is nothing to add
					// and the controller is reset.
					if(restore.isEmpty()){
						// TODO 不整合など特に細かい状態を区別出来ないか
						UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
						BillingHelper.resetRunning();

					}else{
						// One deposit post per purchase, each with its own listener, so the
						// responses arrive and are handled independently.
						for(Purchase p : restore){
							depositRequest((StartActivity)activity, p);
						}
					}

				}else if(resultType == RESULT_TYPE_OK){
					// NOP!

				}else{
					// ERROR
					UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
							"BillingH.init.onInventoryChecked type:"+resultType+
							" responseCode:"+responseCode+" isCheck:"+onIntent+
							" pId:"+productId+" uId:"+userId);
					// Any other type lands here, including RESTORE when onIntent is true. If
					// GetErrorMessage returns null (user cancelled), showErrorDialog falls back to
					// the server-error strings.
					showErrorDialog(GetErrorMessage(resultType, responseCode), true);
				}
			}

			@Override
			public void onPurchasesUpdated(List<Purchase> purchases, int resultType, int responseCode) {
				// A cancel only sends the empty buyItem; it does not show a dialog and does not
				// call resetRunning.
				if(resultType == RESULT_TYPE_USER_CANCELLED){

					UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
				}else if(resultType == RESULT_TYPE_NEW_PURCHASE || resultType == RESULT_TYPE_RESTORE){

					// A purchase result with an empty list still ends the Unity flow, with an
					// empty product id.
					if(purchases.size() == 0){
						// 浮いているアイテムがないことが判明
						UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
					}else{
						for(Purchase p : purchases){
							depositRequest((StartActivity)activity, p);
						}
					}

				}else{

					Log.e(TAG, "OnPurchasesUpdated GetErrorMessage: type{" + resultType + "}, responseCode={" + responseCode + "}");

					UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
							"BillingH.init.onPurchasesUpdated type:"+resultType+
							" responseCode:"+responseCode);
					showErrorDialog(GetErrorMessage(resultType, responseCode), true);
				}
			}

			@Override
			public void onConsumeFinished(final String outToken,final String purchaseId,  int responseCode) {

				// purchaseId is the first product id that depositRequestListener passed to
				// consumePurchase, so Unity receives the product id.
				if(responseCode == RESPONSE_CODE_OK){
					showCompleteDialog(purchaseId);
					UnityPlayer.UnitySendMessage("ItemShop", "buyItem", purchaseId);

				}else{

					UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
							"BillingH.init.onConsumeFinished responseCode: "+responseCode);
					// A null message makes showErrorDialog use the generic server error text;
					// isReset true resets the controller when the dialog closes.
					showErrorDialog(null, true);
				}
			}

			@Override
			public void onCheckedPending(boolean pending, boolean success) {
				if(!success){
					UnityPlayer.UnitySendMessage("ItemShop", "onFailCheckPending", "");
				}else{
					// Unity receives "1" when a pending purchase was found and "0" when none was.
					UnityPlayer.UnitySendMessage("ItemShop", "onCompleteCheckPending", pending ? "1" : "0");
				}
			}

			@Override
			public void onFinished(){
			};
		});

		// init is called last, after the listener and the field are in place.
		billingController.init();
	}

	/**
	 * Always reports "google"; there is no other branch.
	 */
	public static String GetPurchaseType(){
		String result = "google";
		Log.d(TAG, "GetPurchaseType : type = " + result);
		return result;
	}

	/**
	 * Purchases saved in preferences take priority. While any remain, the recovery dialog is shown
	 * instead of an inventory check. The empty ids make a CAN_START_BILLING result go to
	 * showNoRestoredDialog.
	 */
	public static void CheckInventory(boolean isShowRestoreDialog, boolean onPause){

		BillingHelper.isShowRestoreDialog = isShowRestoreDialog;
		isPromoAndPoint = false;
		isRestore = true;

		List<Purchase> ud = getUnDepositedPurchase();
		if(ud.isEmpty()){

			billingController.checkInventory(false,
					"",
					"",
					isPromoAndPoint,
					onPause);

		}else{

			restoreUnDepositPurchase(ud);
		}
	}

	/**
	 * isShowRestoreDialog is left as it was, but showNoRestoredDialog stays silent while
	 * isPromoAndPoint is true. Preferences are not consulted here, unlike CheckInventory.
	 */
	public static void CheckAndGivePromotionItems() {
		Log.d(TAG, "CheckAndGivePromotionItems");
		isPromoAndPoint = true;
		isRestore = true;

		billingController.checkInventory(false,
				"",
				"",
				true,
				false);
	}

	/**
	 * When nothing is waiting in preferences, the ids travel through checkInventory and come back
	 * in onInventoryChecked, which calls startBilling with them.
	 */
	public static void StartBilling(String productId, String userId) {

		isRestore = false;
		isPromoAndPoint = false;

		List<Purchase> ud = getUnDepositedPurchase();
		if(ud.isEmpty()){

			billingController.checkInventory(
					false,
					productId,
					userId,
					isPromoAndPoint,
					false);

		}else{

			restoreUnDepositPurchase(ud);
		}
	}

	private static void ConsumePurchase(String purchaseToken, String purchaseId) {
		billingController.consumePurchase(purchaseToken, purchaseId);

	}

	/**
	 * Returns "" when the controller has no details for the id; showCompleteDialog then uses the
	 * default purchase message.
	 */
	public static String GetProductNameById(String productId){
		String result = "";
		ProductDetails product = billingController.getProductDetails(productId);
		if(product != null){
			result = product.getTitle();
		}

		return result;
	}

	/**
	 * Only the first product id of each purchase is checked for the promo or point tag. With
	 * isPromoAndPoint false, a purchase whose id contains the promo tag is dropped and an ordinary
	 * one is kept; with it true, the reverse.
	 */
	private static ArrayList<Purchase> getRestorePurchases(List<Purchase> purchases) {
		Log.d(TAG, "Enter GetRestorePurchases");
		ArrayList<Purchase> result = new ArrayList<Purchase>();
		String promo = mActivity.getString(R.string.promo_tag);
		String point = mActivity.getString(R.string.point_tag);
		for (Purchase p : purchases) {

			List<String> productIds = p.getProducts();
			String productId = productIds.get(0);

			if (productId.contains(promo) ||
					productId.contains(point) ){

				if(isPromoAndPoint){
					result.add(p);
				}

			} else {

				if(!isPromoAndPoint){
					result.add(p);
				}
			}
		}

		return result;
	}

	/**
	 * Sends the purchase to the server asynchronously; the listener receives the outcome.
	 */
	private static void PostRequest(StartActivity activity, Purchase purchase, HttpRequestListener listener) {
		String promo = activity.getString(R.string.promo_tag);
		String point = activity.getString(R.string.point_tag);

		List<String> productIds = purchase.getProducts();
		String productId = productIds.get(0);
		String url = NetworkHelper.getUrlForDepositWithAck();

		// Point products go to the point URL only in promo mode. A point product bought through
		// StartBilling still uses the deposit-with-ack URL.
		if (productId.contains(point)) {

			if(isPromoAndPoint){
				url = NetworkHelper.getUrlForPoint();
			}
		}

		Map<String, String> map = new HashMap<String, String>();
		// Form fields: the session id, the purchase's original JSON and signature, the fixed value
		// "3" for iabver, and the app version code.
		map.put("mainToken", activity.getConfig().getSession().getSid());
		map.put("signedData", purchase.getOriginalJson());
		map.put("signature", purchase.getSignature());
		map.put("iabver", "3");
		map.put("apv", String.valueOf(activity.getConfig().getVersionCode()));

		HttpPostAsyncTask task = new HttpPostAsyncTask(activity, url, map);
		task.setListener(listener);
		task.execute();
	}

	private static void depositRequest(StartActivity activity, final Purchase purchase) {

		PostRequest(activity, purchase, new depositRequestListener(purchase));
	}

	/**
	 * Keeps the purchase so that a success response can consume it by token and first product id.
	 */
	private static class depositRequestListener implements HttpRequestListener {


		private Purchase mPurchase;

		depositRequestListener(Purchase p){
			mPurchase = p;
		}

		@Override
		public void onReceiveResponse(HttpPostAsyncTask task, String response) {
			try {
				JSONObject json = new JSONObject(response);

				int statusCode = json.getInt("code");

				// Codes 100, 300, 203, 401 and AppConsts.IAB_STATUS_PURCHASED_ALREADY all lead to
				// consumption.
				switch (statusCode) {
				case DEPOSIT_RESPONSE_CODE_OK:
				case 300:
				case 203:
				case 401:
				case AppConsts.IAB_STATUS_PURCHASED_ALREADY:
					billingController.consumePurchase(mPurchase.getPurchaseToken(), mPurchase.getProducts().get(0));
					break;

				// 201, 202, 301, 400 and any code not listed above show the error dialog, which
				// resets the controller when it closes.
				case 201:
				case 202:
				case 301:
				case 400:
				default:

					UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
							"BillingH.depositRL.onReceiveResponse statusCode: "+statusCode);
					showErrorDialog(null, true);
				}

			} catch (JSONException e) {

				UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
						"BillingH.depositRL.onReceiveResponse: "+e.getMessage());
				e.printStackTrace();
				showErrorDialog(null, true);
			}

		}

		@Override
		public void onReceiveError(HttpPostAsyncTask task, Exception error) {

			// Transport failures take the same path as a rejected deposit: a log to Unity, then a
			// resetting error dialog.
			Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : " + error.getMessage());

			UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
					"BillingH.depositRL.onReceiveError: "+error.getMessage());
			showErrorDialog(null, true);
		}
	};

	private static void showCompleteDialog(final String productId){

		// Posted to mUiHandler because it is called from billing and HTTP callbacks.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {

				String message;
				String title;

				// In restore mode, a product id containing the promo tag gets the promotion text;
				// any other id gets the already-deposited text.
				if(BillingHelper.isRestore){

					final String promoTag = mActivity.getString(R.string.promo_tag);

					if(productId.contains(promoTag)){
						title = mActivity.getString(R.string.notification_promotion_title);
						message = mActivity.getString(R.string.notification_promotion_message);
					}else{
						title = mActivity.getString(R.string.payment_no_purchased_item_title);
						message = mActivity.getString(R.string.notification_already_deposited);
					}
				}else{

					String productName = GetProductNameById(productId);
					title = mActivity.getString(R.string.payment_purchased_item_title);
					if (productName.isEmpty()) {

						message = mActivity.getString(R.string.notification_purchase_item_default);
					} else {

						// replace changes every "%s" in the template to the product title, rather
						// than using format arguments.
						message = mActivity.getString(R.string.notification_purchase_item).replace("%s",productName);
					}
				}
				new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_button_ok, null).create().show();

			}});
	}

	// TODO メッセージ表示についてもindlude用文字列を用意しておく
	private static void showNoRestoredDialog() {

		// Shown only for an explicit restore request outside promo mode; otherwise the flow ends
		// silently with an empty buyItem and a reset.
		if(isShowRestoreDialog && !isPromoAndPoint){
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {

					String title = mActivity.getString(R.string.payment_no_purchased_item_title);
					String message = mActivity.getString(R.string.payment_no_purchased_item_message);

					new AlertDialog.Builder(mActivity)
					.setTitle(title).setMessage(message)
					.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

						// Tapping OK also dismisses the dialog, so onClick and onDismiss both run
						// and the empty buyItem and resetRunning are sent twice.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
							BillingHelper.resetRunning();
						} })
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								Log.d(TAG, "onDismiss");
								UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
								BillingHelper.resetRunning();
							}
						}).create().show();
				}});
		}else{
			UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
			BillingHelper.resetRunning();
		}
	}

	/**
	 * isReset decides whether closing the dialog ends the Unity flow. The recovery path passes
	 * false and sends its own empty buyItem.
	 */
	private static void showErrorDialog(final ErrorMessage errorMessage, final boolean isReset ){
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {

				String title;
				String message;

				if(errorMessage != null){

					title = errorMessage.title;
					message = errorMessage.message;
				}else{

					title = mActivity.getString(R.string.payment_server_error_title);
					message = mActivity.getString(R.string.payment_server_error_message);
				}

				// When the activity is destroyed or finishing, no dialog is shown, so the close
				// handlers never run and no buyItem or reset is sent from here.
				if(!mActivity.isDestroyed() && !mActivity.isFinishing()){

					new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_button_ok,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if(isReset){
								UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
								BillingHelper.resetRunning();
							}
						} })
						.setOnDismissListener(
								new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										if(isReset){
											Log.d(TAG, "onDismiss");
											UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
											BillingHelper.resetRunning();
										}
									}
								})
								.create()
								.show();

				}
			}});
	}

	/**
	 * Builds dialog text for a failed result, or returns null for a user cancel. ITEM_NOT_FOUND
	 * (-5) has its own title and text. CALL_QUERY_PRODUCT_DETAILS, ALREADY_RUNNING and
	 * ANOTHER_ERROR show the result type, for example "(-4)". Any other type shows the response
	 * code, for example "(api:6)".
	 */
	private static ErrorMessage GetErrorMessage(int resultType, int responseCode)
	{

		String title = "エラー", message = null;


		switch (resultType) {

		case RESULT_TYPE_CALL_QUERY_PRODUCT_DETAILS:
			message = "エラーが発生しました(" + resultType + ")";
			break;

		case RESULT_TYPE_ALREADY_RUNNING:
			message = "エラーが発生しました(" + resultType + ")";
			break;

		case RESULT_TYPE_ITEM_NOT_FOUND:
			title = "アイテムを購入できません";
			message = "選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。";
			break;

		case RESULT_TYPE_ANOTHER_ERROR:

			message = "エラーが発生しました(" + resultType + ")";
			break;

			// 必要があれば分岐
		case RESULT_TYPE_USER_CANCELLED:
			break;

		case RESULT_TYPE_OK:
		case RESULT_TYPE_API_ERROR:
		case RESULT_TYPE_NW_NOT_REACHABLE:
		case RESULT_TYPE_NO_PERMITTED:
		default:
			message = "エラーが発生しました(api:" + responseCode + ")";
			break;
		}

		if(message != null)
		{
			// responseCodeに関して別にメッセージを足したい場合は能動的に追加
			return new ErrorMessage(title, message);
		}

		return null;
	}

	/**
	 * Plain holder for a title and message; showErrorDialog reads its fields directly.
	 */
	static class ErrorMessage{
		String title;
		String message;

		ErrorMessage(String title, String message){
			this.title = title;
			this.message = message;
		}
	}

	/**
	 * Each value is cast to String. An entry that cannot be parsed is removed from preferences
	 * while the loop runs and is not returned.
	 */
	private static ArrayList<Purchase> getUnDepositedPurchase() {

		SharedPreferences pref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE);
		Map<String, ?> pm = pref.getAll();

		ArrayList<Purchase> result = new ArrayList<Purchase>();
		Set<? extends Entry<String, ?>> entry = pm.entrySet();
		for (Entry<String, ?> e : entry) {
			Purchase p = getPurchaseFromJsonString((String)e.getValue());

			if(p == null){
				// 壊れているのでキーでデータを削除
				removeUnDepositedPurchaseByOrderId(e.getKey());

			}else{
				result.add(p);
			}
		}

		return result;
	}

	/**
	 * commit writes synchronously and returns whether the write succeeded; a null or empty key
	 * returns false without touching preferences.
	 */
	private static boolean removeUnDepositedPurchaseByOrderId(String orderId){
		if(orderId != null && !orderId.isEmpty()){
			return (mActivity.getSharedPreferences(DEPO_PREF_NAME, Context.MODE_PRIVATE)).edit().remove(orderId).commit();
		}

		return false;
	}

	/**
	 * A null purchase or an empty order id returns false, which the recovery listener treats as a
	 * failed deposit.
	 */
	private static boolean removeUnDepositedPurchase(Purchase p) {

		if(p == null){
			return false;
		}

		String orderId = p.getOrderId();

		if(orderId.isEmpty()){
			return false;
		}

		return removeUnDepositedPurchaseByOrderId(orderId);
	}

	/**
	 * Returns null when the text is not JSON, a key is missing, or the Purchase constructor
	 * rejects orgjson; each of these is logged to Unity.
	 */
	private static Purchase getPurchaseFromJsonString(String purchaseJson) {

		Purchase purchase = null;
		try {

			JSONObject json = new JSONObject(purchaseJson);

			String signature = json.getString(PURCHASE_JSON_KEY_SIGNATURE);
			String orgjson = json.getString(PURCHASE_JSON_KEY_ORGJSON);

			purchase = new Purchase(orgjson, signature);

		} catch (JSONException e) {

			UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
					"BillingH.getPurchaseFromJsonString: "+e.getMessage());
			e.printStackTrace();
		}

		return purchase;
	}

	private static final String PURCHASE_JSON_KEY_SIGNATURE = "signature";
	private static final String PURCHASE_JSON_KEY_ORGJSON = "orgjson";

	/**
	 * Built on the caller's thread rather than posted through mUiHandler. Tapping the positive
	 * button posts every saved purchase without consuming it.
	 */
	private static void restoreUnDepositPurchase(final List<Purchase> unDepositPurcases){

		// Tapping the positive button also dismisses the dialog, so only a cancel sends the empty
		// buyItem; the deposit posts send their own result.
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.dialog_title_terms_recovery)
		.setMessage(mActivity.getString(R.string.dialog_message_terms_recovery2))
		.setPositiveButton(R.string.dialog_button_terms_conditions_exec,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Each saved purchase gets its own request and listener, so several success or
				// error dialogs can appear, one per purchase.
				for(Purchase p : unDepositPurcases){

					// TODO ここのリスナーをメンバに移動(new回避)
					PostRequest((StartActivity)mActivity, p, new HttpRequestListener() {

						@Override
						public void onReceiveResponse(HttpPostAsyncTask task, String response) {

							// TODO とったエラーのコードが妥当かどうかを調べる
							try {
								JSONObject json = new JSONObject(response);

								int statusCode = json.getInt("code");

								// Codes 100, 300, 203, 401 and 101 (already deposited) count as
								// deposited here, as 101 also leads to consumption in
								// depositRequestListener.
								switch (statusCode) {
								case DEPOSIT_RESPONSE_CODE_OK:
								case 300:
								case 203:
								case 401:
								case AppConsts.IAB_STATUS_PURCHASED_ALREADY:

									// remove pref
									if(removeUnDepositedPurchase(p)){

										// Success is reported only after the preference entry is
										// gone. The dialog wording follows whatever isRestore the
										// entry point left, and the return skips the error path.
										BillingHelper.showCompleteDialog(p.getProducts().get(0));
										UnityPlayer.UnitySendMessage("ItemShop", "buyItem", p.getProducts().get(0));
										return;
									}
								// When removal fails, control falls through from the success codes
								// into these labels and reaches the error path.
								case 201:
								case 202:
								case 301:
								case 400:
								default:

									break;
								}

							} catch (JSONException e) {

								UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
										"BillingH.restoreUDP.onReceiveResponse: "+e.getMessage());
								e.printStackTrace();
							}

							// Reached for rejected codes, failed removal or bad JSON. The entry
							// stays in preferences, so the next CheckInventory or StartBilling
							// offers it again.
							UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
									"BillingH.restoreUDP.onReceiveResponse response: "+response);

							BillingHelper.showErrorDialog(null, false);
							UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
						}

						@Override
						public void onReceiveError(HttpPostAsyncTask task, Exception e) {


							UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog",
									"BillingH.restoreUDP.onReceiveError: "+e.getMessage());
							// isReset is false, so the controller is not reset; the empty buyItem
							// on the next line ends the Unity flow instead.
							BillingHelper.showErrorDialog(null, false);
							UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
						}
					});}}})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancel (back or outside tap) is the only close that sends
									// the empty buyItem from this dialog.
									UnityPlayer.UnitySendMessage("ItemShop", "buyItem", "");
								}
							})
							.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									Log.d(TAG, "onDismiss");
								}
							})
							.create()
							.show();
	}

	/**
	 * Forwards to the controller without a null check, so Init must have run.
	 */
	public static void CheckPending() {
		billingController.checkPending();
	}
}
