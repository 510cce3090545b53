/*
 * Tests the purchase flow that InAppBillingHelper and StartActivity run for the game. The flow
 * covers the terms dialog, the prepare request, the store purchase, consume, deposit and grant,
 * along with recovery of leftover purchases, point items, consume and deposit retries, and pending
 * purchases. A fake store supplies products and purchase states, and the local game server records
 * every prepare, deposit and point request. Results are read from dialogs, toasts and messages
 * sent to Unity. Tests that call the consume listener directly skip the store and check the retry
 * rules on their own.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import gameserver.GameServer;

import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InAppBillingTest extends AppTestCase {

	private static final String CRYSTAL6 = "jp.valdefen.quizwiz.crystal6";
	private static final String PCRY20 = "jp.valdefen.quizwiz.pcry20";

	/**
	 * Both products must exist before launch; PCRY20 is the point item used by the point tests.
	 */
	private void startWithCatalogue() {
		BillingStore.addProduct(CRYSTAL6, "クリスタル6個");
		BillingStore.addProduct(PCRY20, "Pクリスタル20個");
		launchWithServer();
	}

	private String lastDialogMessage() {
		return messageOf(latestDialog());
	}

	/** 利用規約ダイアログで「同意して購入」を押し、購入の終わりまで待つ */
	private void buyCrystal6() {
		InAppBillingHelper.requestMarket("google", CRYSTAL6, "");
		idle();
		assertEquals(activity.getString(R.string.dialog_message_terms_conditions, "クリスタル6個"), lastDialogMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits for either ending: success sends buyItem with the product, and failure sends an
		// empty one.
		waitUntil(() -> sentToUnity("ItemShop.buyItem()") || sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
	}

	/** 支払ったが、消費も入金もされないまま終わった購入 (アプリが途中で終了した場合) */
	private Purchase paidButLeft(String sku) throws Exception {
		// Calls mHelper directly with payload "1", leaving an owned purchase that was never
		// consumed or deposited.
		BillingStore.setNextPurchaseState(PurchaseState.PURCHASED);
		Purchase[] bought = new Purchase[1];
		InAppBillingHelper.mHelper.launchPurchaseFlow(activity, sku, "inapp", 10001, (r, p) -> bought[0] = p, "1");
		idle();
		return bought[0];
	}

	// アイテム購入 (支払われない)
	@Test
	public void unpaidPurchaseEndsWithPurchaseError() {
		startWithCatalogue();
		// The prepare count is read first, and the purchase must add exactly one prepare request
		// naming the item.
		int prepared = server.received(GameServer.PATH_PREPARE).size();
		buyCrystal6();

		List<Map<String, String>> received = server.received(GameServer.PATH_PREPARE);
		assertEquals(prepared + 1, received.size());
		assertEquals(CRYSTAL6, received.get(prepared).get("itemId"));
		assertEquals(activity.getString(R.string.network_purchase_error), lastDialogMessage());
		// With no paid state set, the store does not pay, so the flow ends with a purchase error
		// and the store owns nothing.
		assertTrue(sentToUnity("ItemShop.buyItemError(IAB_PURCHASE_ERROR)"));
		assertTrue(BillingStore.ownedPurchases().isEmpty());
	}

	// アイテム購入 (支払われる)
	@Test
	public void paidPurchaseIsConsumedDepositedAndGranted() throws Exception {
		startWithCatalogue();
		BillingStore.setNextPurchaseState(PurchaseState.PURCHASED);
		int deposits = server.received(GameServer.PATH_DEPOSIT).size();
		buyCrystal6();

		assertTrue(sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
		assertTrue(BillingStore.ownedPurchases().isEmpty());
		List<Map<String, String>> received = server.received(GameServer.PATH_DEPOSIT);
		assertEquals(deposits + 1, received.size());
		Map<String, String> deposit = received.get(received.size() - 1);
		// The deposit's signed data and signature parse back to CRYSTAL6, which shows that the
		// store's purchase is what was sent.
		assertEquals(CRYSTAL6, new Purchase(deposit.get("signedData"), deposit.get("signature")).getSku());
		assertEquals(activity.getString(R.string.notification_purchase_item, "クリスタル6個"), ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowToast.getTextOfLatestToast(), lastDialogMessage());
		assertTrue(activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	// 利用規約ダイアログのキャンセル、規約、戻るキー
	@Test
	public void termsDialogCancelContractAndBackEndTheFlow() {
		startWithCatalogue();
		int prepared = server.received(GameServer.PATH_PREPARE).size();
		// The negative button, the neutral button and the back key each end the flow with their
		// own reason and an empty buyItem, and none reaches the prepare step.
		String[] expected = { "USER_CANCEL", "CHECK_CONTRACT", "TAP_BACK_KEY" };
		for (String reason : expected) {
			UnityPlayer.sentMessages.clear();
			InAppBillingHelper.requestMarket("google", CRYSTAL6, "");
			idle();
			AlertDialog terms = latestDialog();
			if (reason.equals("USER_CANCEL")) {
				click(terms, DialogInterface.BUTTON_NEGATIVE);
			} else if (reason.equals("CHECK_CONTRACT")) {
				click(terms, DialogInterface.BUTTON_NEUTRAL);
				// The neutral button also opens the terms page.
				Intent page = shadowOf(activity).getNextStartedActivity();
				assertEquals(activity.getString(R.string.url_terms), page.getDataString());
			} else {
				terms.cancel();
				idle();
			}
			assertTrue(reason, sentToUnity("ItemShop.buyItemError(" + reason + ")"));
			assertTrue(reason, sentToUnity("ItemShop.buyItem()"));
		}
		assertEquals(prepared, server.received(GameServer.PATH_PREPARE).size());
	}

	// サーバに届かないときは入金準備のエラー
	@Test
	public void unreachableServerEndsWithItsDialog() {
		BillingStore.addProduct(CRYSTAL6, "クリスタル6個");
		// Points the app at a path the server does not serve, so the prepare step fails.
		putShared(NetworkHelper.KEY_HOST, server.getUrl() + "/gone");
		launch();
		buyCrystal6();

		assertTrue(sentToUnity("ItemShop.buyItemError(PREPARE_DEPOSIT_ERROR)"));
		assertEquals(activity.getString(R.string.network_error_occurred), lastDialogMessage());
	}

	// 未消費・未入金の購入は次の購入の前に復旧する
	@Test
	public void leftoverPurchaseIsRecoveredBeforeTheNextPurchase() throws Exception {
		startWithCatalogue();
		paidButLeft(CRYSTAL6);

		// A purchase that is still owned turns the next request into the recovery dialog instead
		// of a new purchase.
		InAppBillingHelper.requestMarket("google", CRYSTAL6, "");
		idle();
		assertEquals(activity.getString(R.string.dialog_message_terms_recovery, "クリスタル6個"), lastDialogMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
		assertTrue(BillingStore.ownedPurchases().isEmpty());

		// 消費したが入金されなかった購入
		Purchase undeposited = paidButLeft(CRYSTAL6);
		InAppBillingHelper.mHelper.consumeAsync(undeposited, (p, r) -> {});
		idle();
		activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).edit().putString(undeposited.getOrderId(),
				new JSONObject().put("signature", undeposited.getSignature()).put("orgjson", undeposited.getOriginalJson()).toString()).commit();
		UnityPlayer.sentMessages.clear();
		InAppBillingHelper.requestMarket("google", CRYSTAL6, "");
		idle();
		assertEquals(activity.getString(R.string.dialog_message_terms_recovery, "クリスタル6個"), lastDialogMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
		assertTrue(activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	// 購入の復旧
	@Test
	public void restoreWithNothingLeftSaysSoAndWithLeftoverOffersRecovery() throws Exception {
		startWithCatalogue();
		// With nothing owned, restore says so and sends an empty buyItem; an owned leftover brings
		// up the recovery dialog, which the negative button declines.
		InAppBillingHelper.restorePurchasedItem(true);
		idle();
		assertEquals(activity.getString(R.string.payment_no_purchased_item_message), lastDialogMessage());
		assertTrue(sentToUnity("ItemShop.buyItem()"));

		paidButLeft(CRYSTAL6);
		InAppBillingHelper.restorePurchasedItem(true);
		idle();
		assertEquals(activity.getString(R.string.dialog_message_terms_recovery, "クリスタル6個"), lastDialogMessage());
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
	}

	// ポイントアイテムの付与
	@Test
	public void pointItemIsPostedConsumedAndReported() throws Exception {
		startWithCatalogue();
		// With no point items owned, the report is success with count 0.
		InAppBillingHelper.checkAndGivePromotionitems();
		idle();
		assertTrue(sentToUnity("ItemShop.consumePromotionFinished({\"success\":true,\"consumedCount\":0})"));

		int points = server.received(GameServer.PATH_POINT).size();
		paidButLeft(PCRY20);
		InAppBillingHelper.checkAndGivePromotionitems();
		// Consuming runs in the background, so the test waits until the store owns nothing; one
		// point request was then posted, and the dialog must be confirmed before the finished
		// message reports count 1.
		waitUntil(() -> BillingStore.ownedPurchases().isEmpty());
		idle();
		assertEquals(points + 1, server.received(GameServer.PATH_POINT).size());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(sentToUnity("ItemShop.consumePromotionFinished({\"success\":true,\"consumedCount\":1})"));
	}

	@Test
	public void pointItemWithoutHostFails() throws Exception {
		BillingStore.addProduct(PCRY20, "Pクリスタル20個");
		// Without a stored server address, the point item cannot be posted, so it stays owned and
		// the report fails.
		launch();
		paidButLeft(PCRY20);
		InAppBillingHelper.checkAndGivePromotionitems();
		idle();
		assertTrue(sentToUnity("ItemShop.consumePromotionFinished({\"success\":false,\"consumedCount\":0})"));
		assertEquals(1, BillingStore.ownedPurchases().size());
	}

	// 消費の失敗: 8 は反映待ち、それ以外は3回目でエラー
	@Test
	public void consumeFailuresFollowTheRetryRules() throws Exception {
		startWithCatalogue();
		// A hand-built purchase with a token and an account ID, passed straight to the consume
		// listener.
		Purchase p = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + CRYSTAL6 + "\",\"purchaseToken\":\"t1\",\"obfuscatedAccountId\":\"1\"}", "s");

		// Response 8 shows the delay dialog right away.
		activity.mConsumeFinishedListener.onConsumeFinished(p, new IabResult(8, "not owned"));
		assertEquals(activity.getString(R.string.network_purchase_delay), lastDialogMessage());

		UnityPlayer.sentMessages.clear();
		// Traced: the first and second failures send no buyItem, and the third shows the error
		// dialog and then sends the empty buyItem.
		activity.mConsumeFinishedListener.onConsumeFinished(p, new IabResult(6, "error"));
		activity.mConsumeFinishedListener.onConsumeFinished(p, new IabResult(6, "error"));
		assertFalse(sentToUnity("ItemShop.buyItem()"));
		activity.mConsumeFinishedListener.onConsumeFinished(p, new IabResult(6, "error"));
		assertEquals(activity.getString(R.string.network_error_occurred), lastDialogMessage());
		assertTrue(sentToUnity("ItemShop.buyItem()"));
	}

	// 入金の失敗は同じ購入を3回まで送る (トークンの無い購入はサーバが 400 で断る)
	@Test
	public void depositIsPostedThreeTimesThenFails() throws Exception {
		startWithCatalogue();
		// With no purchaseToken, every attempt is refused, so one consume success leaves the count
		// at deposits + 3 when the error dialog appears.
		Purchase noToken = new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"" + CRYSTAL6 + "\",\"obfuscatedAccountId\":\"1\"}", "s");
		int deposits = server.received(GameServer.PATH_DEPOSIT).size();

		activity.mConsumeFinishedListener.onConsumeFinished(noToken, new IabResult(0, "ok"));
		waitUntil(() -> sentToUnity("ItemShop.buyItem()"));
		assertEquals(deposits + 3, server.received(GameServer.PATH_DEPOSIT).size());
		assertEquals(activity.getString(R.string.network_error_occurred), lastDialogMessage());
	}

	// 入金の応答が失われた購入: サーバは 101 (入金済み) と答え、復旧は完了する
	@Test
	public void recoveryOfAPurchaseTheServerHoldsCompletes() throws Exception {
		startWithCatalogue();
		// Builds the lost-response case: consumed, deposited once so the server holds it, then
		// stored again as undeposited.
		Purchase lost = paidButLeft(CRYSTAL6);
		InAppBillingHelper.mHelper.consumeAsync(lost, (p, r) -> {});
		ValdefenDepositHelper depositHelper = new ValdefenDepositHelper(activity);
		boolean[] posted = new boolean[1];
		depositHelper.postDepositAsync(lost, r -> posted[0] = true);
		waitUntil(() -> posted[0]);
		depositHelper.addUndepositedPurchase(lost);

		InAppBillingHelper.requestMarket("google", CRYSTAL6, "");
		idle();
		assertEquals(activity.getString(R.string.dialog_message_terms_recovery, "クリスタル6個"), lastDialogMessage());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
		assertEquals(activity.getString(R.string.notification_purchase_item, "クリスタル6個"), ShadowToast.getTextOfLatestToast());
		// Recovery treats the server's already-deposited answer as success: a toast, the
		// purchased-item title, and an empty depohelper.
		assertEquals(activity.getString(R.string.payment_purchased_item_title), shadowOf(latestDialog()).getTitle().toString());
		assertTrue(activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	// 支払い待ち(PENDING)の購入は付与しない: 購入エラーで終わり、復旧にもポイントにも出ない
	@Test
	public void pendingPurchaseIsNeverGranted() throws Exception {
		startWithCatalogue();
		int deposits = server.received(GameServer.PATH_DEPOSIT).size();
		// A pending purchase ends in the purchase error, posts no deposit, and restore skips it.
		BillingStore.setNextPurchaseState(PurchaseState.PENDING);
		buyCrystal6();
		assertEquals(activity.getString(R.string.network_purchase_error), lastDialogMessage());
		assertFalse(sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
		assertEquals(deposits, server.received(GameServer.PATH_DEPOSIT).size());

		InAppBillingHelper.restorePurchasedItem(true);
		idle();
		assertEquals(activity.getString(R.string.payment_no_purchased_item_message), lastDialogMessage());

		BillingStore.setNextPurchaseState(PurchaseState.PENDING);
		// A pending point item is not posted either, so both pending purchases stay owned, giving
		// a count of 2.
		InAppBillingHelper.mHelper.launchPurchaseFlow(activity, PCRY20, "inapp", 10001, (r, p) -> {}, "1");
		idle();
		int points = server.received(GameServer.PATH_POINT).size();
		InAppBillingHelper.checkAndGivePromotionitems();
		idle();
		assertTrue(sentToUnity("ItemShop.consumePromotionFinished({\"success\":true,\"consumedCount\":0})"));
		assertEquals(points, server.received(GameServer.PATH_POINT).size());
		assertEquals(2, BillingStore.ownedPurchases().size());
	}

	@Test
	public void developerPayloadMustBePresent() throws Exception {
		assertFalse(StartActivity.verifyDeveloperPayload(null));
		assertFalse(StartActivity.verifyDeveloperPayload(new Purchase("{\"productId\":\"" + CRYSTAL6 + "\"}", "s")));
		assertTrue(StartActivity.verifyDeveloperPayload(new Purchase("{\"productId\":\"" + CRYSTAL6 + "\",\"obfuscatedAccountId\":\"1\"}", "s")));
	}
}
