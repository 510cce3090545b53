/*
 * Runs the app's in-app purchase flows on top of a BillingManager and reports each outcome to a
 * BillingResultListener as a ResultType value plus a store response code. Product details are
 * fetched into a static cache keyed by product id, and startBilling reads that cache before it
 * shows a terms dialog whose continue button starts the store purchase. The store's reply returns
 * through onPurchasesUpdated. checkInventory and checkPending first query owned purchases, to
 * offer recovery of delivered-but-unprocessed items or to detect pending payments. The
 * mBillingRunning flag refuses overlapping flows, and finishBillingRunning clears it after
 * notifying onFinished. init must run before any other call that uses the manager.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.libs.billing.gpbl.BillingManager;
import jp.valdefen.quizwiz.R;

/**
 * Receives the manager's setup, purchase-update and consume callbacks and turns them into listener
 * calls, dialogs and changes to the running flag.
 */
public class BillingController implements BillingManager.BillingUpdatesListener {
    private static final String TAG = "BillingController";

    // 非同期処理が完了したか確認するフラグ
    private boolean mBillingRunning;

    /**
     * The members are implicitly static final ints. Negative values mark refusals, cancellations
     * and errors, zero is a plain success, and the positive values 1 to 3 mark outcomes that carry
     * purchases or permission to buy.
     */
    public @interface ResultType {
        int ALREADY_RUNNING = -4;
        int USER_CANCELLED = -1;
        int OK = 0;
        int API_ERROR = -3;
        /**
         * Reported by startBilling when the product cache is empty, so the caller knows product
         * details have not been loaded yet.
         */
        int CALL_QUERY_PRODUCT_DETAILS = -2;
        int CAN_START_BILLING = 3;     // 購入可
        int ITEM_NOT_FOUND = -5;       // アイテムなし
        int NEW_PURCHASE = 1;          // 新規購入
        int RESTORE = 2;               // リストア
        int NW_NOT_REACHABLE = -6;
        int NO_PERMITTED = -7;
        int ANOTHER_ERROR = -8;
    }

    private Activity mActivity;
    private BillingResultListener mBillingResultListener;
    private AlertDialog mNewPurchaseAlertDialog = null;      // 購入ダイアログ
    private AlertDialog mInventoryFoundAlertDialog = null;   // 復旧ダイアログ

    private BillingManager mBillingManager;
    /**
     * Static, so every controller instance shares one cache. It is only cleared and refilled by a
     * successful queryProductDetails reply.
     */
    public static HashMap<String, ProductDetails> mProductInfo = new HashMap<>();

    /**
     * A null listener is rejected because most callbacks call it without a check. The manager is
     * not created here, so init must follow before any query, purchase or destroy.
     */
    public BillingController(Activity activity, BillingResultListener listener)
            throws Exception {
        if (listener == null) {
            throw new Exception("listener must not be null.");
        }
        mActivity = activity;
        mBillingResultListener = listener;
        mBillingRunning = false;
    }

    /**
     * Passes this controller as the updates listener, so setup completion arrives in
     * onBillingClientSetupFinished.
     */
    public void init() {
        mBillingManager = new BillingManager(mActivity, this, null);
        mBillingManager.Init();
    }

    /**
     * Depends on init having run, since mBillingManager is only assigned there.
     */
    public void destroy() {
        Log.e(TAG, "destroy");
        mBillingManager.destroy();
    }

    /**
     * Does nothing unless a flow holds the flag. Dialogs closed with dismiss do not fire their
     * OnCancelListener, so no USER_CANCELLED is reported for them; the caller gets onFinished
     * instead.
     */
    public void resetRunning()
    {
        if(mBillingRunning)
        {
            if (mNewPurchaseAlertDialog != null) {
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }
            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }
            mBillingRunning = false;
            finishBillingRunning();
        }
    }

    /**
     * Returns null for any id that the last successful query did not return.
     */
    public ProductDetails getProductDetails(String sku) {
        return mProductInfo.get(sku);
    }

    // 商品IDに該当する商品をStoreから取得する
    public void queryProductDetails(List<String> ids) {
        // The reply replaces the whole cache only when the code is OK and the list is non-null. On
        // any failure the previous cache stays as it was.
        mBillingManager.queryProductDetailsAsync(ids,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        int response = billingResult.getResponseCode();
                        if (response != BillingResponseCode.OK) {
                            Log.e(TAG, "Unsuccessful query. Error code: " + response);
                        } else if (productDetailsList == null) {
                            Log.e(TAG, "productDetailsList is null");
                        } else {
                            // Clearing first means ids missing from the newest reply disappear. If
                            // three products were cached and the reply holds two, only those two
                            // remain.
                            mProductInfo.clear();
                            StringBuilder sb = new StringBuilder();
                            for (ProductDetails info : productDetailsList) {
                                mProductInfo.put(info.getProductId(), info);
                                sb.append(info.toString()).append(", ");
                            }
                            Log.e(TAG, "GetProductDetails result=" + sb);
                        }
                        // Reached on every branch, so the listener must accept a null list
                        // together with a non-OK code.
                        mBillingResultListener.onProductDataReceived(productDetailsList, response);

                    }
                });
    }

    /**
     * Used only by checkPending, and it ends that flow on both paths. The second argument of
     * onCheckedPending tells whether the query itself succeeded.
     */
    BillingManager.QueryPurchasesResponseListener
            mGotCheckPendingInventoryListener
            = new BillingManager.QueryPurchasesResponseListener() {
        @Override
        public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult queryResponse) {
            if (!BillingManager.isOkResponse(queryResponse)) {
                Log.e(TAG, "[IABV3] onQueryPurchaseFinished " +
                        "(checkPending) problem : " + queryResponse.getResponseCode());
                mBillingResultListener.onCheckedPending(false, false);
                finishBillingRunning();
                return;
            } else {
                Log.d(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");
            }
            boolean pendingPaymentExist = false;
            List<Purchase> purchaseList = queryResponse.getPurchasesList();
             if (purchaseList != null && purchaseList.size() > 0) {
                for (Purchase p : purchaseList) {
                    // Any single PENDING purchase makes the result true. For purchases in states
                    // PURCHASED and PENDING, the first is skipped and the second sets the flag.
                    if (p.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                        Log.e(TAG, "(checkPending) Skip Purchase p = " + p);
                        continue;
                    }
                    pendingPaymentExist = true;
                }
            }
            if (mBillingResultListener != null) {
                mBillingResultListener.onCheckedPending(pendingPaymentExist, true);
            }
            finishBillingRunning();
        }
    };

    // 購入処理を開始する
    public void checkInventory(
            final boolean isCheckOnly,
            final String productId,
            final String obfuscatedAccountId,
            final boolean recoverTouched,
            boolean isOnlyNewPurchase) {
        // 既に他に料金回収フローが始まっているならすぐにリターンをする
        if (mBillingRunning) {
            // The flow that is already running keeps the flag. The caller gets ALREADY_RUNNING
            // with ITEM_UNAVAILABLE and empty ids.
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onInventoryChecked(
                    new ArrayList<>(),
                    ResultType.ALREADY_RUNNING,
                    BillingResponseCode.ITEM_UNAVAILABLE,
                    isCheckOnly, "", "");
            return;
        }

        // 他も含めて料金回収フローが始まっていないなら、フローを始める。
        if (!isCheckOnly) {
            // Here only a real purchase flow takes the running flag, so a check-only query can run
            // alongside another flow.
            mBillingRunning = true;
        }

        // Storeから購入情報を取得する
        Log.d(TAG, "[IABV3] checkInventory start querying inventory");
        // The isOnlyNewPurchase argument is passed to the manager unchanged, and the result is
        // handled in the callback.
        mBillingManager.queryPurchases(new BillingManager.QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult queryResponse) {
                if (!BillingManager.isOkResponse(queryResponse)) {
                    Log.e(TAG, "[IABV3] onQueryPurchaseFinished problem : "
                            + queryResponse.getResponseCode());
                    mBillingResultListener.onInventoryChecked(
                            new ArrayList<>(),
                            ResultType.API_ERROR,
                            queryResponse.getResponseCode(),
                            isCheckOnly,"","");
                    // Only a non-check-only call took the flag, so only that kind of call releases
                    // it here.
                    if (!isCheckOnly) finishBillingRunning();
                } else {
                    Log.d(TAG, "[IABV3] onQueryPurchaseFinished success");
                    // 復旧が必要かどうかを取得する
                    processCheckInventoryResult(
                            queryResponse,
                            isCheckOnly,
                            productId,
                            obfuscatedAccountId,
                            recoverTouched);
                }
            }
        }, isOnlyNewPurchase);
    }

    /**
     * Keeps only PURCHASED purchases. A check-only call gets all of them back at once. Otherwise
     * the method picks the recoverable ones and either lets a purchase start or asks the user to
     * restore.
     */
    private void processCheckInventoryResult(
            final BillingManager.ValdefenPurchaseResult queryResponse,
            boolean isCheckOnly,
            final String productId,
            final String obfuscatedAccountId,
            boolean recoverTouched) {
        final ArrayList<Purchase> purchases = new ArrayList<>();
        if (queryResponse.getPurchasesList() != null) {
            Log.d(TAG, "[IABV3] processCheckInventoryResult " + queryResponse.getPurchasesList().size());
            List<Purchase> purchaseList = queryResponse.getPurchasesList();
            if (purchaseList != null && purchaseList.size() > 0) {
                for (final Purchase p : purchaseList) {
                    //送付完了していない商品がある場合
                    if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        purchases.add(p);
                    }else {
                        Log.d(TAG, "[IABV3] skip purchase Purchase = " + p);
                    }
                }
            }
        }
        // The isCheckOnly argument is reported as the literal true here, which matches the branch
        // condition.
        if (isCheckOnly) {
            mBillingResultListener.onInventoryChecked(
                    purchases,
                    ResultType.OK,
                    queryResponse.getResponseCode(),
                    true,"","");
            return;
        }
        // When recoverTouched is true, only purchases whose id contains the promo or point tag are
        // selected, and when it is false only the others are. With recoverTouched false, a
        // purchase whose id contains the point tag is left out, while one with neither tag is
        // selected and leads to the dialog.
        ArrayList<Purchase> specificPurchases = new ArrayList<>();
        String promoTag = mActivity.getString(R.string.promo_tag);
        String pointTag = mActivity.getString(R.string.point_tag);

        for (final Purchase p : purchases) {
            // Only the first product id of each purchase is compared against the tags.
            String purchasedId = p.getProducts().get(0);
            if (purchasedId.contains(promoTag) || purchasedId.contains(pointTag)){
                if (recoverTouched) {
                    specificPurchases.add(p);
                }
            }else{
                if (!recoverTouched) {
                    specificPurchases.add(p);
                }
            }

        }
        if (specificPurchases.size() == 0) {
            mBillingResultListener.onInventoryChecked(
                    purchases,
                    ResultType.CAN_START_BILLING,
                    queryResponse.getResponseCode(),
                    false,productId, obfuscatedAccountId);
            return;
        }

        // ダイアログ表示、復旧処理があることをユーザに通知
        // メインスレッドで呼び出し
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = mActivity.getString(R.string.dialog_message_terms_recovery2);

                // AlertDialog Builder
                mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.dialog_title_terms_recovery)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_button_terms_conditions_exec,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mInventoryFoundAlertDialog = null;
                                        // All PURCHASED purchases are reported here, not just the
                                        // ones that matched the tag selection.
                                        mBillingResultListener.onInventoryChecked(
                                                purchases,
                                                ResultType.RESTORE,
                                                queryResponse.getResponseCode(),
                                                false,"","");
                                        finishBillingRunning();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // キャンセル後;
                                mInventoryFoundAlertDialog = null;
                                mBillingResultListener.onInventoryChecked(
                                        purchases,
                                        ResultType.USER_CANCELLED,
                                        queryResponse.getResponseCode(),
                                        false,"","");
                                finishBillingRunning();
                            }
                        })
                        .create();
                // The dialog has only a positive button. Back or an outside touch ends in the
                // cancel listener, and both paths clear the stored reference and end the flow.
                mInventoryFoundAlertDialog.show();
            }
        });
    }


    /**
     * Neither checks nor sets the running flag itself. It relies on an earlier checkInventory
     * holding it, yet its failure path calls finishBillingRunning either way.
     */
    public void startBilling(final String productID, final String obfuscatedAccountID) {
        Log.d(TAG, "[IABV3] StartBilling   ->" + productID + ":  " + obfuscatedAccountID );

        // 購入データの取り出し
        final ProductDetails skuInfo = mProductInfo.get(productID);
        // An empty cache gives CALL_QUERY_PRODUCT_DETAILS. A cache of three products without this
        // id gives ITEM_NOT_FOUND. Both are sent with ITEM_UNAVAILABLE.
        if (skuInfo == null) {
            int code = ResultType.CALL_QUERY_PRODUCT_DETAILS;
            if (mProductInfo.size() != 0) {
                // ItemIDに対応したアイテムが存在しない
                code = ResultType.ITEM_NOT_FOUND;
            }
            mBillingResultListener.onPurchasesUpdated(
                    new ArrayList<>(),
                    code, BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
            Log.d(TAG, "[IABV3] skuDetails null");
            return;
        }

        showPurchaseDialog(productID, obfuscatedAccountID);
    }

    // 購入ダイアログ表示メソッド
    private void showPurchaseDialog(final String productID, final String obfuscatedID) {
        // Cancel, the terms button and the back key each report USER_CANCELLED with an OK store
        // code and end the flow. Only continue keeps the flow open.
        mActivity.runOnUiThread(new Runnable() {          // メインスレッドで呼び出し
            @Override
            public void run() {
                // AlertDialog Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.dialog_title_terms_conditions)
                        .setMessage(R.string.dialog_message_terms_conditions2)
                        .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBillingResultListener.onPurchasesUpdated(
                                        new ArrayList<>(),
                                        ResultType.USER_CANCELLED, BillingResponseCode.OK);
                                mNewPurchaseAlertDialog = null;
                                finishBillingRunning();
                            }
                        })
                        // 約款を確認する
                        .setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBillingResultListener.onPurchasesUpdated(
                                        new ArrayList<>(), ResultType.USER_CANCELLED,
                                        BillingResponseCode.OK);
                                // The flow is ended before the terms page is opened, so the user
                                // has to start the purchase again after reading it.
                                finishBillingRunning();
                                mNewPurchaseAlertDialog = null;
                                Uri uri = Uri.parse(mActivity.getString(R.string.url_terms));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(intent);
                            }
                        })
                        .setPositiveButton(R.string.dialog_button_terms_conditions_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The Handler is built on the main looper because click
                                        // callbacks run there. The purchase flow starts after this
                                        // click returns, and the product is read from the cache
                                        // again at that moment.
                                        Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNewPurchaseAlertDialog = null;
                                                // The flag stays set and the listener is not told
                                                // anything yet. The outcome arrives later through
                                                // onPurchasesUpdated, which ends the flow.
                                                mBillingManager.initiatePurchaseFlow(
                                                        mProductInfo.get(productID),
                                                        obfuscatedID);
                                            }
                                        });
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // キャンセル後;
                                mNewPurchaseAlertDialog = null;
                                mBillingResultListener.onPurchasesUpdated(
                                        new ArrayList<>(),
                                        ResultType.USER_CANCELLED, BillingResponseCode.OK);
                                finishBillingRunning();
                            }
                        });

                mNewPurchaseAlertDialog = builder.create();
                mNewPurchaseAlertDialog.show();
            }
        });
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Forwarded unchanged, and the listener decides when it is ready to query.
        mBillingResultListener.onSetupFinished();
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        Log.d(TAG, "[IABV3] onPurchasesUpdated: " + resultCode + ", purchase: " + purchases);

        // A failure shows a dialog and reports USER_CANCELLED or API_ERROR, together with the raw
        // store code and the unfiltered purchase list, which may be null.
        if(!BillingManager.isOkResponse(resultCode)) {
            Log.e(TAG, "[IABV3] onPurchasesUpdated : " + resultCode);
            showSimpleDialog(
                    BillingManager.isUserCancelled(resultCode) ?
                            android.R.string.cancel : R.string.network_error,
                    BillingManager.isUserCancelled(resultCode) ?
                            mActivity.getString(R.string.payment_user_cancelled) :
                            String.format(mActivity.getString(R.string.network_purchase_error),
                                    resultCode),
                    R.string.dialog_button_ok);
            mBillingResultListener.onPurchasesUpdated(
                    purchases,
                    BillingManager.isUserCancelled(resultCode) ?
                            ResultType.USER_CANCELLED :
                            ResultType.API_ERROR, resultCode);
            finishBillingRunning();
        } else {
            // Purchases whose first sku contains the point tag are dropped, and of the rest only
            // PURCHASED ones are kept. For purchases that are a pending one, a purchased one and a
            // purchased point-tag one, only the second is reported.
            ArrayList<Purchase> ary = new ArrayList<>();
            if(purchases != null) {
                for (final Purchase p : purchases) {
                    String pointTag = mActivity.getString(R.string.point_tag);
                    String productId = p.getSkus().get(0);
                    if (productId.contains(pointTag)) continue; // ポイント消費は処理しない

                    //送付完了していない商品がある場合
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        ary.add(p);
                    } else {
                        Log.d(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + p);
                    }
                }
            }

            Log.d(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
            // NEW_PURCHASE is reported even when filtering leaves the list empty, for example when
            // only pending purchases came back.
            mBillingResultListener.onPurchasesUpdated(
                    ary,
                    ResultType.NEW_PURCHASE,
                    resultCode);
            finishBillingRunning();
            return;
        }
    }


    /**
     * The result comes back through onConsumeFinished, not as a return value.
     */
    public void consumePurchase(String purchaseToken, String productId) {
        mBillingManager.consumeAsync(purchaseToken, productId);
    }

    @Override
    public void onConsumeFinished(String token, int result, String productId) {
        // The listener takes the product id before the result code.
        mBillingResultListener.onConsumeFinished(token, productId, result);
    }

    private void showSimpleDialog(int titleId, String msg, int btnId) {
        Log.d(TAG, "[IABV3] showSimpleDialog");

        // A dialog cannot be attached to an activity that is finishing or already destroyed, so
        // the message is dropped in that case.
        if (mActivity.isDestroyed() || mActivity.isFinishing()) {
            // App が終了状態になっている場合は表示しない
            return;
        }
        // The null button listener means a tap simply closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(titleId)
                .setMessage(msg)
                .setPositiveButton(btnId, null)
                .create()
                .show();
    }

    /**
     * The listener is notified before the flag is cleared. A checkInventory or checkPending called
     * from inside onFinished still sees the flag set and is refused.
     */
    private void finishBillingRunning() {
        mBillingResultListener.onFinished();
        mBillingRunning = false;
    }

    // 復旧が必要な情報を取得する
    public void checkPending() {
        // As in checkInventory, the refusal leaves the running flow and its flag as they are.
        if (mBillingRunning) {
            // The refusal reports no pending payment and a failed query, so the caller cannot tell
            // it apart from a store error.
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            return ;
        }
        // The query takes the running flag, which its listener releases when it finishes.
        mBillingRunning = true;

        // Storeから購入情報を取得する
        Log.d(TAG, "[IABV3] checkPending start querying inventory");
        // The false argument is given as the manager's isOnlyNewPurchase-style option, the same
        // parameter that checkInventory passes through.
        mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
    }
}
