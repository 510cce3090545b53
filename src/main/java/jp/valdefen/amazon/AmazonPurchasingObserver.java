/*
 * Relays Amazon in-app purchasing SDK callbacks to the app's server and to the app's purchase and
 * restore listeners. When the SDK becomes available it asks for the user id, and the reply is
 * stored in the shared Config. A purchase response is checked in PurchaseAsyncTask and then handed
 * to postReceipt; if the server does not confirm, showRetryDialog lets the user retry with a
 * falling counter or send an inquiry mail. A purchase-updates response is turned by
 * PurchaseUpdatesAsyncTask into a JSON list of consumable receipts, which postRestoreResult sends
 * to the server. Further pages are requested until the SDK reports no more. The stored user id,
 * the two listeners and the Handler are shared by all of these paths.
 */
package jp.valdefen.amazon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.quizwiz.Config;
import jp.valdefen.quizwiz.NetworkHelper;
import jp.valdefen.quizwiz.R;
import jp.valdefen.quizwiz.StartActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon IAPのロジッククラス
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver {
    private static final String TAG = "AmazonPurchasingObserver";

    /** Activityのレファレンス */
    private final StartActivity mBaseActivity;
    /** 設定クラス */
    private final Config mConfig;
    /** Main Looperと結び付いているHandler */
    private final Handler mHandler;
    /** 購入・リストアのリスナー */
    private AmazonPurchaseListener mPurchaseListener;
    private AmazonRestoreListener mRestoreListener;
    /** リトライの最大回数 */
    private final int MAX_RETRY_COUNT = 5;

    /**
     * Passes the activity to the SDK base observer. The Handler is bound to the looper of the
     * thread that runs this constructor, and every retry dialog is later posted through it.
     */
    public AmazonPurchasingObserver(StartActivity activity, Config config) {
        super(activity);
        this.mBaseActivity = activity;
        this.mConfig = config;
        this.mHandler = new Handler();
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Starts the chain: the reply arrives in onGetUserIdResponse. Purchase-updates handling
        // compares against the id stored there, so a restore received before it fails.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // Stores the id from the response without checking the request status logged just above.
        this.mConfig.setAmazonUserId(getUserIdResponse.getUserId());
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        // Only logs; item data is not used anywhere else in this class.
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

        // Moves processing onto an AsyncTask, so the checks run in doInBackground and the failure
        // notice is given in onPostExecute.
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

        // Each page of purchase updates gets its own task, including the pages requested by a
        // previous task through the offset.
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    /**
     * レシートのポスト
     *
     * @param amazonUserId
     * @param sku
     * @param purchaseToken
     */
    private void postReceipt(final String amazonUserId, final String sku, final String purchaseToken, final int restCount) {
        // パラメータ
        final List<NameValuePair> postData = new ArrayList<NameValuePair>(4);

        // A new Config is built on every post only to read the current session id, which is sent
        // as mainToken alongside the Amazon data.
        jp.valdefen.config.Config config = new jp.valdefen.config.Config(this.mBaseActivity);
        postData.add(new BasicNameValuePair("mainToken", config.getSession().getSid()));
        postData.add(new BasicNameValuePair("amazonUserId", amazonUserId));
        postData.add(new BasicNameValuePair("sku", sku));
        postData.add(new BasicNameValuePair("purchaseToken", purchaseToken));

        // リクエスト/レスポンス処理
        final String postUrl = NetworkHelper.getAmazonPurchaseDepositUrl();
        // The outcome is reported asynchronously through the listener set below. The caller only
        // learns of success or failure through mPurchaseListener or the retry dialog.
        HttpPostAsyncTask depositRequest = new HttpPostAsyncTask(this.mBaseActivity, postUrl, postData);
        depositRequest.setListener(new HttpRequestListener() {
            @Override
            public void onReceiveResponse(HttpPostAsyncTask request, String response) {
                // ステータスコードを取得
                int statusCode = 0;
                // statusCode stays 0 when the body is not JSON or has no integer "code". Such a
                // reply is treated like any other non-100 code and leads to the retry dialog.
                try {
                    JSONObject responseJson = new JSONObject(response);
                    statusCode = responseJson.getInt("code");
                } catch (JSONException e) {
                }
                // 成功かどうかの判別
                if (statusCode == 100) {
                    // 通知
                    if (AmazonPurchasingObserver.this.mPurchaseListener != null) {
                        // Code 100 is the only value taken as a confirmed deposit.
                        AmazonPurchasingObserver.this.mPurchaseListener.notifyAmazonPurchaseSucceed();
                    }
                } else {
                    // Any other code, for example 0 from a body that could not be parsed, shows a
                    // dialog with the same purchase data and the unchanged restCount. Whether one
                    // more retry is offered is then decided there.
                    Log.v(TAG, "postReceipt statusCode:" + statusCode);
                    // リトライダイアログを表示する
                    showRetryDialog(amazonUserId, sku, purchaseToken, restCount);
                }
            }

            @Override
            public void onReceiveError(HttpPostAsyncTask request, Exception e) {
                // A transport error is handled exactly like a rejected response. Both paths pass
                // the same restCount on to the dialog.
                Log.v(TAG, "postReceipt onReceiveError e:" + e.toString());
                // リトライダイアログを表示する
                showRetryDialog(amazonUserId, sku, purchaseToken, restCount);
            }
        });
        // The request starts only here, after the listener is attached, so no response can arrive
        // before a listener exists.
        depositRequest.execute();
    }

    /**
     * リストアしたもののポスト（whatever、できたもののみをポストする）
     *
     * @param amazonUserId
     * @param receipts
     */
    private void postRestoreResult(final String amazonUserId, final JSONArray receipts) {
        // 買ったものをなくしてしまった等で存在しない場合
        if (receipts == null || receipts.length() == 0) {
            // With nothing to restore, the server is not contacted and success is reported at
            // once. The listener can receive null here when receipts was null.
            if (this.mRestoreListener != null) {
                this.mRestoreListener.notifyAmazonPurchaseRestoreSucceed(receipts);
            }
            return;
        }

        // パラメータ
        final List<NameValuePair> postData = new ArrayList<NameValuePair>(3);

        jp.valdefen.config.Config config = new jp.valdefen.config.Config(this.mBaseActivity);
        // Three fields are sent: the session id, the user id and the whole receipt array as one
        // JSON string.
        postData.add(new BasicNameValuePair("mainToken", config.getSession().getSid()));
        postData.add(new BasicNameValuePair("amazonUserId", amazonUserId));
        postData.add(new BasicNameValuePair("receipts", receipts.toString()));

        // リクエスト/レスポンス処理
        final String postUrl = NetworkHelper.getAmazonPurchaseRestoreUrl();
        HttpPostAsyncTask depositRequest = new HttpPostAsyncTask(this.mBaseActivity, postUrl, postData);
        depositRequest.setListener(new HttpRequestListener() {
            @Override
            public void onReceiveResponse(HttpPostAsyncTask request, String response) {
                // Any response body counts as success, because its content is not inspected. The
                // listener gets the same array that was posted.
                if (AmazonPurchasingObserver.this.mRestoreListener != null) {
                    AmazonPurchasingObserver.this.mRestoreListener.notifyAmazonPurchaseRestoreSucceed(receipts);
                }
            }

            @Override
            public void onReceiveError(HttpPostAsyncTask request, Exception e) {
                // 通知
                if (AmazonPurchasingObserver.this.mRestoreListener != null) {
                    // Only a transport error reports the restore as failed.
                    AmazonPurchasingObserver.this.mRestoreListener.notifyAmazonPurchaseRestoreFailed();
                }
            }
        });
        depositRequest.execute();
    }

    /**
     * 購入時のリトライダイアログ
     *
     * @param amazonUserId
     * @param sku
     * @param purchaseToken
     * @param restCount 尤もらしい残り回数
     */
    private void showRetryDialog(final String amazonUserId, final String sku, final String purchaseToken, final int restCount) {
        // The dialog is built on the Handler's thread, whichever thread reached this method.
        // restCount picks one of three layouts.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A count equal to MAX_RETRY_COUNT means the first post has just failed. This
                // first dialog only offers a retry, with no inquiry button.
                if (restCount == MAX_RETRY_COUNT) {
                    new AlertDialog.Builder(AmazonPurchasingObserver.this.mBaseActivity)
                    .setTitle(R.string.payment_failure_title)
                    .setMessage(AmazonPurchasingObserver.this.mBaseActivity.getString(R.string.payment_failure_message_amazon1, restCount))
                    .setCancelable(false)
                    .setPositiveButton(R.string.payment_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each retry posts again with one fewer. Starting from 5, the posts
                            // run with 5, 4, 3, 2, 1 and 0, so the user gets up to five retries
                            // after the first attempt.
                            postReceipt(amazonUserId, sku, purchaseToken, restCount - 1);
                        }
                    })
                    .show();
                } else if (restCount > 0) {
                    // Counts from 4 down to 1 offer both a retry and a mail inquiry. The dialog
                    // cannot be cancelled, so the user must choose one.
                    new AlertDialog.Builder(AmazonPurchasingObserver.this.mBaseActivity)
                    .setTitle(R.string.payment_failure_title)
                    .setMessage(AmazonPurchasingObserver.this.mBaseActivity.getString(R.string.payment_failure_message_amazon2, restCount))
                    .setCancelable(false)
                    .setPositiveButton(R.string.payment_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same decrement as in the first dialog. A count of 1 leads to a final
                            // post with 0.
                            postReceipt(amazonUserId, sku, purchaseToken, restCount - 1);
                        }
                    })
                    .setNegativeButton(R.string.payment_failure_inquiry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // メール問い合わせ
                            sendMail(sku, amazonUserId, purchaseToken);
                            // 失敗の通知（購入自体がキャンセルされたとみなすため）
                            if (AmazonPurchasingObserver.this.mPurchaseListener != null) {
                                // After the inquiry mail is started, the purchase is reported as
                                // cancelled rather than failed.
                                AmazonPurchasingObserver.this.mPurchaseListener.notifyAmazonPurchaseCancelled();
                            }
                        }
                    })
                    .show();
                } else {
                    // A count of 0 or less leaves only the inquiry. It carries the same SKU, user
                    // id and purchase token so the purchase can be matched by hand.
                    new AlertDialog.Builder(AmazonPurchasingObserver.this.mBaseActivity)
                    .setTitle(R.string.payment_failure_title)
                    .setMessage(AmazonPurchasingObserver.this.mBaseActivity.getString(R.string.payment_failure_message_amazon3, restCount))
                    .setCancelable(false)
                    .setPositiveButton(R.string.payment_failure_inquiry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // メール問い合わせ
                            sendMail(sku, amazonUserId, purchaseToken);
                            // 失敗の通知（購入自体がキャンセルされたとみなすため）
                            if (AmazonPurchasingObserver.this.mPurchaseListener != null) {
                                // The same cancellation notice ends this path, so the listener
                                // hears about the outcome only after the user has chosen the
                                // inquiry.
                                AmazonPurchasingObserver.this.mPurchaseListener.notifyAmazonPurchaseCancelled();
                            }
                        }
                    })
                    .show();
                }
            }

        });
    }

    /**
     * メール問い合わせ
     *
     * @param sku
     * @param userId
     * @param purchaseToken
     */
    public void sendMail(String sku, String userId, String purchaseToken) {
        // To
        String[] to = new String[]{this.mBaseActivity.getString(R.string.payment_mail_address)};
        // Subject
        String subject = this.mBaseActivity.getString(R.string.payment_mail_subject_amazon);
        // Body
        String body = this.mBaseActivity.getString(R.string.payment_mail_body_amazon, sku, userId, purchaseToken);
        // Title
        String title = this.mBaseActivity.getString(R.string.payment_mail_chooser_title);
        // メールの問い合わせ
        this.mBaseActivity.sendMail(to, subject, body, title);
    }

    /**
     * リスナーの設定（引数はリスナー）
     *
     * @param listener
     */
    public void setPurchaseListener(AmazonPurchaseListener listener) {
        // Can be replaced or set to null at any time. Every notification checks for null at the
        // moment it is given, so pending callbacks use whichever listener is current then.
        this.mPurchaseListener = listener;
    }

    public void setRestoreListener(AmazonRestoreListener listener) {
        // Same contract as the purchase listener. Because each page of purchase updates posts
        // separately, this listener can be notified once per page.
        this.mRestoreListener = listener;
    }

    /**
     * PurchaseUpdates系
     *
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            // Only the first argument is read, and each task handles one response.
            PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            // The stored id must equal the response's id. If no id was stored yet, or the ids
            // differ, the task returns false and the restore is reported as failed.
            String userId = AmazonPurchasingObserver.this.mConfig.getAmazonUserId();
            // UserIdの有無
            if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
                return false;
            }
            // ステータスコードの取得
            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
            if (status != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                // Any status other than SUCCESSFUL also ends in the restore-failed notice from
                // onPostExecute.
                return false;
            }
            // 購入済みカタログを回してJSONにする
            JSONArray jsonArray = new JSONArray();
            List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
            // Only consumable receipts are collected, as objects holding "sku" and "token". A
            // receipt whose JSON cannot be built is logged and left out, and the rest of the loop
            // continues.
            for (Receipt receipt: receipts) {
                String sku = receipt.getSku();
                if (receipt.getItemType() == Item.ItemType.CONSUMABLE) {
                    try {
                        JSONObject x = new JSONObject();
                        x.put("sku", receipt.getSku());
                        x.put("token", receipt.getPurchaseToken());
                        jsonArray.put(x);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // POSTする
            postRestoreResult(userId, jsonArray);
            // 残っていたら続きから取得する
            if (purchaseUpdatesResponse.isMore()) {
                // Asks the SDK for the next page from this page's offset. The reply comes back
                // through onPurchaseUpdatesResponse, which starts a new task.
                PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
            }
            // True means the post was started, not that it succeeded. The restore result itself
            // comes from postRestoreResult's listener.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread. It notifies only the early rejections: an id mismatch or an
            // unsuccessful status.
            if (!result && AmazonPurchasingObserver.this.mRestoreListener != null) {
                AmazonPurchasingObserver.this.mRestoreListener.notifyAmazonPurchaseRestoreFailed();
            }
        }

    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            PurchaseResponse purchaseResponse = params[0];
            String userId = AmazonPurchasingObserver.this.mConfig.getAmazonUserId();
            // Unlike restore, a missing or different stored id is not an error here. The
            // response's id is adopted and saved, so a later restore compares against it.
            if (userId == null || !purchaseResponse.getUserId().equals(userId)) {
                userId = purchaseResponse.getUserId();
                AmazonPurchasingObserver.this.mConfig.setAmazonUserId(userId);
            }
            // ステータスコードの取得
            PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
            if (status != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                // Any status other than SUCCESSFUL is reported as a plain purchase failure.
                return false;
            }
            // レシートの取得
            Receipt receipt = purchaseResponse.getReceipt();
            // コンシューマブル以外はここでIAP終了
            if (receipt.getItemType() != Item.ItemType.CONSUMABLE) {
                // A non-consumable receipt is never sent to the server and reaches the listener as
                // a failure, not a success.
                return false;
            }
            // 成功の場合サーバへトークンを送る
            AmazonPurchasingObserver.this.postReceipt(userId, receipt.getSku(), receipt.getPurchaseToken(), MAX_RETRY_COUNT);
            // True only means the deposit post has begun with the full retry count. Its result
            // reaches the listener later through postReceipt.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result && AmazonPurchasingObserver.this.mPurchaseListener != null) {
                // Given on the UI thread, and only for the two early rejections above. A rejected
                // deposit goes through the retry dialog instead.
                AmazonPurchasingObserver.this.mPurchaseListener.notifyAmazonPurchaseFailed();
            }
        }
    }

    /**
     * 購入ダイアログのリスナー
     */
    public interface AmazonPurchaseListener {
        /**
         * 購入成功
         */
        public void notifyAmazonPurchaseSucceed();
        /**
         * 購入失敗
         */
        public void notifyAmazonPurchaseFailed();
        /**
         * 購入キャンセル
         */
        public void notifyAmazonPurchaseCancelled();
    }

    /**
     * リストアのリスナー
     */
    public interface AmazonRestoreListener {
        /**
         * リストア成功
         */
        public void notifyAmazonPurchaseRestoreSucceed(JSONArray receipts);
        /**
         * リストア失敗
         */
        public void notifyAmazonPurchaseRestoreFailed();
    }
}
