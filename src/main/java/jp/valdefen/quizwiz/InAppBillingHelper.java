/*
 * Bridges the Unity game to in-app billing. It records the product the player chose and hands
 * purchase and restore calls to StartActivity. It also runs a promotion flow: it queries the
 * inventory, posts each owned point-item purchase to the game server, consumes the purchases the
 * server accepts, and reports the outcome to Unity's ItemShop object. Two static fields hold
 * shared state: requestCount counts outstanding POSTs, and consumeList gathers accepted purchases.
 * Every response lowers the count and calls ConsumePromotionItems, which acts only once the count
 * reaches zero. init must run first, because mHelper and activity are read everywhere.
 */
package jp.valdefen.quizwiz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingHelper {

	private static final String TAG = "InAppBillingHelper";
	
	/** ユーザーが選択したアイテム情報(プロダクトID) */
	private static String productId;
	/**
	 * Filled by requestMarket from AppConsts using the chosen item ID.
	 */
	public static String productName = null;
	public static String currentUrl = null;
	public static String paymentReturnUrl = null;

	/**
	 * Raised by the full task count before any request starts, and lowered once per response or
	 * error, so it reaches zero only after the last request of a batch finishes.
	 */
	static int requestCount; /* サーバへ送信中のリクエスト数 */
	/**
	 * Purchases the server reported as granted; consumed in one batch and then cleared.
	 */
	static ArrayList<Purchase> consumeList = new ArrayList<Purchase>();
	public static IabHelper mHelper;

	public static StartActivity activity;

	private static Handler handler;
	
	/**
	 * Purchases consumed successfully are removed from this list in onConsumeMultiFinished.
	 */
	private static ArrayList<Purchase> mPromotionPurchaseInfo = new ArrayList<Purchase>();

	/**
	 * Must be called before any other method, since they all dereference mHelper or activity.
	 */
	public static void init(IabHelper _helper, StartActivity _unityActivity) {
		mHelper = _helper;
		activity = _unityActivity;
		Log.d(TAG, "  " + (InAppBillingHelper.activity == null));
	}

	/**
	 * マーケットにリクエストします
	 */
	public static void requestMarket(String _store, String _itemID, String _currentUrl) {

		productName = AppConsts.getProductNameById(_itemID, activity);

		// Also persisted through NetworkHelper, so getProductId reads the same value back from
		// shared storage.
		setProductId(_itemID);
		currentUrl = _currentUrl;
		activity.inappbillingStart(productId);
	}

	/**
	 * 未消費のアイテムの復元
	 */
	public static void restorePurchasedItem(boolean clearBill) {
		activity.restoreInventory(clearBill);
	}

	public static void setProductId(String _productId) {
		productId = _productId;
		NetworkHelper.setSharedString("productId", _productId);
	}

	public static String getProductId() {
		// The stored value overwrites the static field, so persisted storage wins over whatever
		// the field held.
		productId = NetworkHelper.getSharedString("productId");
		return productId;
	}
	

	/**
	 * プレゼントコードの確認と付与
	 */
	public static void checkAndGivePromotionitems() {
		checkAndGivePromotionItemsImpl(AppConsts.promoItemId, AppConsts.pointItemId);
	}

	/**
	 * プロモーションコードの確認と付与を行う。そしてアイテムをコンシュームする。
	 * 完了後にはUnity側の ItemShop の consumePromotionFinished が呼ばれます。
	 */
	private static void checkAndGivePromotionItemsImpl(final String[] promotionItems, final String[] pointItems) {

		if (mHelper == null) {
			Log.e(TAG, "onQueryInventoryFinished mHelper = null");
			notifyToUnity(false, 0);
			return;
		}

		mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
		
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				
				if (result.isFailure()) {
					Log.e(TAG, "onQueryInventoryFinished result.isFailure");
					notifyToUnity(false, 0);
					return;
				}
				
				// 未消費アイテムの確認
				final List<Purchase> purchases = inv.getAllPurchases();
				
				// No purchase list counts as success with zero items consumed.
				if (purchases == null) {
					notifyToUnity(true, 0);
					return;
				}
	
				// Without a server host there is nowhere to post, so the flow reports failure.
				if ("".equals(NetworkHelper.getHost())) {
					notifyToUnity(false, 0);
					return;
				}
	
				List<HttpPostAsyncTask> tasks = new ArrayList<HttpPostAsyncTask>();
				for (final Purchase purchase : purchases) {
					
					// プロモアイテムかどうかの判定
					boolean isGrant = false;
					for (int i=0; i<promotionItems.length; i++) {
						
						if (purchase.getSku().equals(promotionItems[i])) {
							isGrant = true;
							break;
						}
					}
					
					// プロモアイテム用の送信先パスは無い
					String path = "";
	
					if (path.equals("")) {
						path = "";
						// A request is built only when the SKU appears in pointItems; any other
						// purchase leaves path empty and is skipped.
						for (int i=0; i<pointItems.length; i++) {
							if (purchase.getSku().equals(pointItems[i])) {
								path = "/ajax/payments/inappbilling/point";
								break;
							}
						}
					}
					
					if (!path.equals("")) {
						final String url = NetworkHelper.getHost() + path;

						final Map<String, String> params = new HashMap<String, String>();
						params.put("mainToken", activity.getConfig().getSession().getSid());
						// The raw purchase JSON and its signature are sent as they are, alongside
						// the session ID and app version code.
						params.put("signedData", purchase.getOriginalJson());
						params.put("signature", purchase.getSignature());
						params.put("iabver", "3");
						params.put("apv", String.valueOf(activity.getConfig().getVersionCode()));

						final HttpPostAsyncTask task = new HttpPostAsyncTask(activity, url, params);
						task.setListener(new HttpRequestListener() {

							@Override
							public void onReceiveResponse(HttpPostAsyncTask _task, String r) {
									
								// Decremented before parsing, so this request counts as finished
								// even if the JSON is malformed.
								requestCount--;

								try {
									JSONObject json = new JSONObject(r);
									Util.dLog(null, "json string: " + json.toString());
									int code = json.getInt("code");
									// Both success and already-purchased codes queue the purchase
									// for consumption; any other code leaves it owned and
									// unconsumed.
									if ((code == AppConsts.IAB_STATUS_SUCCESS) || (code == AppConsts.IAB_STATUS_PURCHASED_ALREADY)) {
										consumeList.add(purchase);
									}
								} catch (JSONException e) {
									Util.dLog(null, "[IABV3] onReceiveResponse json recieve error! "
											+ e.getMessage());
									UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog", "InAppBH.checkAGPII.onReceiveResponse: " + e.getMessage());
									e.printStackTrace();
								}

								// Every response calls this, but only the one that brings
								// requestCount to zero does any work.
								ConsumePromotionItems();
							}

							@Override
							public void onReceiveError(HttpPostAsyncTask _task, Exception _e) {

								requestCount--;
								Log.e(TAG, "[PromoCode] Http request error : " + _e.getMessage());
								UnityPlayer.UnitySendMessage("GameManager", "HandleNativeLog", "InAppBH.checkAGPII.onReceiveError: " + _e.getMessage());
								ConsumePromotionItems();
							}
						});

						tasks.add(task);
					}
				}
			
				// Nothing eligible to send, so success with zero is reported at once and no dialog
				// is shown.
				if (tasks.size() == 0) {
					notifyToUnity(true, 0);
					return;
				}
			
				// For example, 3 tasks set the count to 3; responses bring it to 2, 1, then 0, and
				// only the third call consumes.
				requestCount += tasks.size();
			
				for (HttpPostAsyncTask task : tasks) {
					task.execute();
				}
			}
		});
	}

	/**
	 * 完了したプロモを消費する <br>
	 * checkAndGivePromotionitems()を呼ぶと自動的に呼ばれます。
	 */
	static void ConsumePromotionItems() {

		// At zero, a non-empty list is consumed, while an empty list means every request failed or
		// was rejected, so the error dialog is shown; a non-zero count means others are still
		// pending.
		if (requestCount == 0 && consumeList.size() > 0) {
			// 未消費アイテムがあったら消化する
			mHelper.consumeAsync(consumeList, new IabHelper.OnConsumeMultiFinishedListener() {

				@Override
				public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
					
					int consumedCount = 0;
					// purchases and results are index-aligned, one result per purchase.
					for (int i = 0; i < purchases.size(); i++) {
						
						if (results.get(i).isSuccess()) {
							mPromotionPurchaseInfo.remove(purchases.get(i));
							consumedCount++;
						}
					}

					// Cleared so the next promotion run starts with no leftover purchases.
					consumeList.clear();

					// Only successful consumes are counted; for example, 3 queued with 1 failing
					// reports 2.
					showSuccessAndNotifyToUnity(consumedCount);
				}
			});
		} else if (requestCount == 0) {

			showErrorAndNotifyToUnity();
		}
	}

	/**
	 * Unity is notified only when the user taps OK on the dialog.
	 */
	static void showSuccessAndNotifyToUnity(final int consumedCount) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
			.setTitle(R.string.notification_promotion_title)
			.setMessage(R.string.notification_promotion_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					notifyToUnity(true, consumedCount);
				}
			});
		
		b.create().show();
	}

	static void showErrorAndNotifyToUnity() {
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
				.setTitle(R.string.notification_promotion_error_title)
				.setMessage(R.string.notification_promotion_error_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						notifyToUnity(false, 0);
					}
				});
		
		b.create().show();
	}

	/**
	 * Sends JSON such as {"success":true,"consumedCount":2} to ItemShop.consumePromotionFinished.
	 */
	static void notifyToUnity(boolean result, int consumedCount) {
		
		JSONObject json = new JSONObject();
		try {
			json.put("success", result);
			json.put("consumedCount", consumedCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage("ItemShop", "consumePromotionFinished", json.toString());
	}
}
