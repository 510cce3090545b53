/*
 * Tests the Play Billing bridge that BillingHelper offers the game: product lookup, the terms
 * dialog, purchase with deposit to the server, missing-product errors, recovery of stored
 * undeposited purchases, and pending checks. Purchases go through a fake store. Outcomes are read
 * from dialogs, from messages sent to Unity, and from the requests the local game server records.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import gameserver.GameServer;

import jp.valdefen.iab.Purchase;
import jp.valdefen.libs.billing.BillingHelper;

import org.json.JSONObject;
import org.junit.Test;

public class BillingHelperTest extends AppTestCase {

	private static final String CRYSTAL6 = "jp.valdefen.quizwiz.crystal6";

	private void initBilling(String... products) throws Exception {
		for (String id : products) {
			BillingStore.addProduct(id, "クリスタル6個 (クイズRPG)");
		}
		// Products go into the fake store before launch so that Init finds them; idle lets the
		// asynchronous setup finish.
		launchWithServer();
		BillingHelper.Init(activity);
		idle();
	}

	private void startBillingAndContinue() {
		// Starting a purchase first shows the terms dialog, and the positive button goes on to the
		// store.
		BillingHelper.StartBilling(CRYSTAL6, "uid1");
		idle();
		assertEquals(activity.getString(R.string.dialog_message_terms_conditions2), messageOf(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** 入金されないまま保存された購入 (depohelper) */
	private Purchase storeUndeposited(boolean alreadyOnServer) throws Exception {
		// Buys and consumes a purchase so the store no longer owns it, then saves its signature
		// and original JSON under its order ID in the depohelper preferences, which recovery
		// reads.
		BillingStore.setNextPurchaseState(PurchaseState.PURCHASED);
		Purchase[] bought = new Purchase[1];
		InAppBillingHelper.mHelper.launchPurchaseFlow(activity, CRYSTAL6, "inapp", 10001, (r, p) -> bought[0] = p, "uid1");
		idle();
		InAppBillingHelper.mHelper.consumeAsync(bought[0], (p, r) -> {});
		idle();
		if (alreadyOnServer) {
			// When requested, the deposit is posted first so the server already knows the order,
			// and the server answers code 100.
			JSONObject known = new JSONObject(sendDeposit(bought[0]));
			assertEquals(100, known.getInt("code"));
		}
		activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).edit().putString(bought[0].getOrderId(),
				new JSONObject().put("signature", bought[0].getSignature()).put("orgjson", bought[0].getOriginalJson()).toString()).commit();
		return bought[0];
	}

	private String sendDeposit(Purchase p) throws Exception {
		// Posts straight to the deposit path with an empty main token and no cookies, outside the
		// app's own flow.
		return jp.valdefen.util.HTTP.post(server.getUrl() + GameServer.PATH_DEPOSIT,
				Map.of("mainToken", "", "signedData", p.getOriginalJson(), "signature", p.getSignature()), null);
	}

	// Play Billing ブリッジでの購入
	@Test
	public void purchaseIsDepositedWithAckConsumedAndGranted() throws Exception {
		initBilling(CRYSTAL6);
		assertEquals("クリスタル6個 (クイズRPG)", BillingHelper.GetProductNameById(CRYSTAL6));
		assertEquals("google", BillingHelper.GetPurchaseType());

		// With no purchase state set, the store cancels, so the user-cancelled dialog shows and
		// Unity gets an empty buyItem.
		startBillingAndContinue();
		idle();
		assertEquals(activity.getString(R.string.payment_user_cancelled), messageOf(latestDialog()));
		assertTrue(sentToUnity("ItemShop.buyItem()"));

		UnityPlayer.sentMessages.clear();
		// The count is taken first because the static server keeps requests from earlier tests.
		int deposits = server.received(GameServer.PATH_DEPOSIT_WITH_ACK).size();
		BillingStore.setNextPurchaseState(PurchaseState.PURCHASED);
		startBillingAndContinue();
		waitUntil(() -> sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
		List<Map<String, String>> received = server.received(GameServer.PATH_DEPOSIT_WITH_ACK);
		assertEquals(deposits + 1, received.size());
		// The payload the game passed, uid1, must appear inside the signed purchase data.
		assertEquals("uid1", new Purchase(received.get(deposits).get("signedData"), "").getDeveloperPayload());
		// Granting ends with the purchase consumed, so the store owns nothing.
		assertTrue(BillingStore.ownedPurchases().isEmpty());
		assertEquals(activity.getString(R.string.notification_purchase_item).replace("%s", "クリスタル6個 (クイズRPG)"),
				messageOf(latestDialog()));
	}

	// 商品が見つからない: カタログにあって ID が無い / カタログが空
	@Test
	public void missingProductShowsItsError() throws Exception {
		// A catalogue that holds a different product gives the invalid-item message; an empty
		// catalogue gives error -2 instead.
		initBilling("jp.valdefen.quizwiz.crystal12");
		BillingHelper.StartBilling(CRYSTAL6, "uid1");
		idle();
		assertEquals("選択されたアイテムは無効です。\n別の種類のアイテムを選択してください。", messageOf(latestDialog()));

		BillingStore.reset();
		BillingHelper.Init(activity);
		idle();
		BillingHelper.StartBilling(CRYSTAL6, "uid1");
		idle();
		assertEquals("エラーが発生しました(-2)", messageOf(latestDialog()));
	}

	// 復旧 (何も無い / 保存された未入金の購入)
	@Test
	public void checkInventoryRecoversStoredPurchases() throws Exception {
		initBilling(CRYSTAL6);
		// With nothing stored, recovery reports that there is no purchased item.
		BillingHelper.CheckInventory(true, false);
		idle();
		assertEquals(activity.getString(R.string.payment_no_purchased_item_message), messageOf(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// Both a purchase the server never saw and one it already holds must be granted once and
		// removed from depohelper, and neither may send an empty buyItem.
		for (boolean alreadyOnServer : new boolean[] { false, true }) {
			UnityPlayer.sentMessages.clear();
			storeUndeposited(alreadyOnServer);
			BillingHelper.CheckInventory(true, false);
			idle();
			assertEquals(activity.getString(R.string.dialog_message_terms_recovery2), messageOf(latestDialog()));
			click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
			waitUntil(() -> sentToUnity("ItemShop.buyItem(" + CRYSTAL6 + ")"));
			assertFalse(sentToUnity("ItemShop.buyItem()"));
			assertTrue(activity.getSharedPreferences("depohelper", Context.MODE_PRIVATE).getAll().isEmpty());
		}
	}

	// 保留中の購入の確認 (購入の流れとは重ならない)
	@Test
	public void checkPendingAnswersFromTheStore() throws Exception {
		initBilling(CRYSTAL6);
		// A pending check started first answers 0, and the purchase that overlaps it fails with
		// -4.
		BillingHelper.CheckPending();
		BillingHelper.StartBilling(CRYSTAL6, "uid1");
		idle();
		assertTrue(sentToUnity("ItemShop.onCompleteCheckPending(0)"));
		assertEquals("エラーが発生しました(-4)", messageOf(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// The reverse order: a purchase in progress makes CheckPending fail, and a second
		// StartBilling also gets -4.
		BillingHelper.StartBilling(CRYSTAL6, "uid1");
		idle();
		BillingHelper.CheckPending();
		idle();
		assertTrue(sentToUnity("ItemShop.onFailCheckPending()"));
		BillingHelper.StartBilling(CRYSTAL6, "uid1");
		idle();
		assertEquals("エラーが発生しました(-4)", messageOf(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// A pending purchase left in the store makes the check report 1.
		BillingStore.setNextPurchaseState(PurchaseState.PENDING);
		InAppBillingHelper.mHelper.launchPurchaseFlow(activity, CRYSTAL6, "inapp", 10001, (r, p) -> {}, "uid1");
		idle();
		BillingHelper.CheckPending();
		idle();
		assertTrue(sentToUnity("ItemShop.onCompleteCheckPending(1)"));

		// 破棄の後の要求は何もしない
		UnityPlayer.sentMessages.clear();
		BillingHelper.destroy();
		BillingHelper.CheckPending();
		idle();
		assertTrue(UnityPlayer.sentMessages.isEmpty());
	}
}
