/*
 * Wraps one Google Play BillingClient for one activity, running product-detail queries, purchase
 * flows, consumption and purchase queries once the billing service is connected. Each public
 * request is wrapped in a Runnable and passed to executeServiceRequest. That method runs it at
 * once when connected, or hands it to startServiceConnection to run after a successful setup.
 * Results arrive asynchronously: purchase flows through onPurchasesUpdated, consumption through
 * onConsumeFinished, product details straight to the caller, and purchase queries through
 * onQueryPurchasesFinished. mPurchases is appended by the first and cleared by the last.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener
{
    private static final String TAG = "BillingManager";
    /**
     * Static: each constructor call overwrites the value shared by every instance.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;
    /**
     * Created lazily on the first consumeAsync call; collects every token passed there.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Filled by onPurchasesUpdated; entries accumulate across updates until a successful purchase
     * query clears them, and this same list object is handed to the listener.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    // Client used to interact with Google Play Billing.
    private BillingClient mBillingClient;

    // True if Billing client service is currently connected
    private boolean mIsServiceConnected;

    /**
     * Receives setup, purchase and consume callbacks; every path calls it without a null check, so
     * it must be non-null.
     */
    private final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Host activity for launchBillingFlow; the BillingClient is also built from it.
     */
    private final Activity mActivity;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * token is the one reported by the billing library, result its response code, and skuName
         * the productId that was given to consumeAsync.
         */
        void onConsumeFinished(String token, int result, String skuName);

        /**
         * purchases is null whenever responseCode is not OK, and is the manager's own mPurchases
         * list when it is OK.
         */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /**
     * A listener for the response of queryPurchases.
     */
    public interface QueryPurchasesResponseListener {
        /**
         * Called for every query that ran, including error codes and the unsupported-subscription
         * case.
         */
        void onQueryPurchaseFinished(ValdefenPurchaseResult valdefenPurchaseResult);
    }

    /**
     * Example: OK gives true; USER_CANCELED or any other code gives false.
     */
    public static boolean isOkResponse(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public static boolean isUserCancelled(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.USER_CANCELED;
    }

    /**
     * Delegates to the int overload with the code of the wrapped BillingResult.
     */
    public static boolean isOkResponse(ValdefenPurchaseResult valdefenPurchaseResult)
    {
        return isOkResponse(valdefenPurchaseResult.getResponseCode());
    }


    /**
     * Constructor of the Billing Manager.
     *
     * @param activity Current {@link Activity}
     * @param updatesListener A listener for PurchaseUpdate which can respond to Billing updates.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, String applicationKey) {
        // Stored in the static field, so a later BillingManager replaces the key for earlier ones
        // as well.
        BASE_64_ENCODED_PUBLIC_KEY = applicationKey;
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registers this object as the PurchasesUpdatedListener, so every launched purchase flow
        // reports back through onPurchasesUpdated. Pending purchases are enabled, so the client
        // can report purchases that are not yet completed.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Connects to the billing service; onBillingClientSetupFinished is called only when setup
     * returns OK, and a failed setup produces no callback at all.
     */
    public void Init() {
        Log.d(TAG, "Starting setup.");
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also specifies a listener that will receive purchase updates.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Runs after mIsServiceConnected has been set true, so requests issued from this
                // callback run immediately.
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    /**
     * Each OK update appends its purchases to mPurchases and reports the whole list. Example: an
     * earlier update left one purchase and this one brings two, so the listener receives OK with
     * three entries. OK with no purchases and nothing accumulated becomes ERROR with null; any
     * other code, such as USER_CANCELED, is forwarded with null.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if ((responseCode == BillingClient.BillingResponseCode.OK) && (purchases != null))
        {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase); // 内部でmPurchasesにセットしている
            }

            // Checks the accumulated list, not the incoming one, so an empty OK update still
            // reports OK while earlier purchases remain.
            if (mPurchases.size() > 0)
            {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
            }
            else
            {
                Log.e(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
                mBillingUpdatesListener.onPurchasesUpdated(BillingClient.BillingResponseCode.ERROR, null);
            }
        }
        else
        {
            mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
        }
    }

    /**
     * Launches the Play purchase screen for one product; the outcome arrives later in
     * onPurchasesUpdated, not from this method. When disconnected, the launch waits for a
     * reconnection and is dropped if that fails.
     */
    public void initiatePurchaseFlow(final ProductDetails productDetails, final String obfuscatedUserId)
    {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. sku = " + productDetails.getProductId() );
                // For one-time purchase
                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();

                // Holds exactly one entry, so each flow buys a single product.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>() {
                    {
                        add(productDetailsParams);
                    }
                };
                BillingFlowParams purchasParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(obfuscatedUserId)
                        .build();
                // The returned BillingResult is not checked here; the listener set in the
                // constructor receives the flow's outcome.
                mBillingClient.launchBillingFlow(mActivity, purchasParams);
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * The client is released whether or not it is connected. After that, requests are dropped and
     * onQueryPurchasesFinished treats the manager as disposed and no longer clears mPurchases.
     */
    public void destroy()
    {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
    /**
     * Retrieves all the information about items
     *
     * @param productIdList fetch target.
     */
    public void queryProductDetailsAsync(List<String> productIdList, ProductDetailsResponseListener listener) {
        // Wraps each ID as an in-app (INAPP) product. Example: ["coin100", "coin500"] becomes two
        // Product entries sent in one query.
        ArrayList<QueryProductDetailsParams.Product> queryParamProduct = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : productIdList) {
            queryParamProduct.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        }
        queryProductDetailsAsync(queryParamProduct, listener);
    }

    /**
     * Retrieves all the information about items
     *
     * @param queryParamProduct fetch target.
     */
    public void queryProductDetailsAsync(final ArrayList<QueryProductDetailsParams.Product> queryParamProduct, final ProductDetailsResponseListener listener) {
        // Product details go straight to the caller's listener; nothing is cached in the manager.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(queryParamProduct).build();
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
            }
        });
    }

    /**
     * The token is added to mTokensToBeConsumed before the request runs, even if the request is
     * later dropped because the service cannot connect or destroy was called.
     */
    public void consumeAsync(final String purchaseToken, final String productId) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }

        mTokensToBeConsumed.add(purchaseToken);
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // productId is captured from the call, since the library's callback supplies only
                // the result and the token.
                mBillingUpdatesListener.onConsumeFinished(outToken, billingResult.getResponseCode(), productId);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                // Consume the purchase async
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    private void handlePurchase(Purchase purchase)
    {
        // Appends without a duplicate check, so a purchase delivered twice appears twice in
        // mPurchases.
        mPurchases.add(purchase);
    }

    /**
     * Handles both library query results and the FEATURE_NOT_SUPPORTED result built locally. Only
     * an OK result on a live client clears mPurchases; the query's purchases are not copied into
     * it and reach the caller only inside the result. The listener, when non-null, is called in
     * every case.
     */
    private void onQueryPurchasesFinished(ValdefenPurchaseResult valdefenPurchaseResult, QueryPurchasesResponseListener listener)
    {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || valdefenPurchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + valdefenPurchaseResult.getResponseCode() + ") was bad - quitting");
        }
        else {
            Log.d(TAG, "Query inventory was successful.");
            mPurchases.clear();

        }

        // Call the listener
        if (listener != null) {
            listener.onQueryPurchaseFinished(valdefenPurchaseResult);
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported()
    {
        // Synchronous and calls the client directly, without executeServiceRequest, so it relies
        // on an existing connection.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        final int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Bridges the library's PurchasesResponseListener to onQueryPurchasesFinished, carrying the
     * start time for the elapsed-time log and the caller's listener.
     */
    private class ValdefenQueryPurchasesResponseListener implements PurchasesResponseListener
    {
        private final long mTime;
        private final QueryPurchasesResponseListener mListener;

        ValdefenQueryPurchasesResponseListener(final long time, final QueryPurchasesResponseListener listener)
        {
            mTime = time;
            mListener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
            Log.i(TAG, "Querying queryPurchases() result code: "
                    + billingResult.getResponseCode());
            // Example: started at 1000 ms and answered at 1250 ms, this logs 250ms.
            Log.i(TAG, "Querying purchases elapsed time: "
                    + (System.currentTimeMillis() - mTime) + "ms");
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
            }
            // Forwarded even on error codes, so the caller always gets a callback for a query that
            // ran.
            onQueryPurchasesFinished(new ValdefenPurchaseResult(billingResult, purchasesList), mListener);
        }
    }

    /**
     * Starts a query of purchases asynchronously. Results are sent to the {@link QueryPurchasesResponseListener}.
     *
     * @param listener Listener to which the results are reported
     * @param subscription Whether the query is for subscription purchases
     */
    public void queryPurchases(final QueryPurchasesResponseListener listener, final boolean subscription)
    {
        // subscription selects SUBS or INAPP products; one call queries only one type.
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Taken inside the runnable, so the elapsed time excludes any reconnection wait.
                final long time = System.currentTimeMillis();

                if (subscription) {
                    // If there are subscriptions supported, we add subscription entries
                    if  (areSubscriptionsSupported()) {
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new ValdefenQueryPurchasesResponseListener(time, listener));
                    } else {
                        Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        // Reports FEATURE_NOT_SUPPORTED with an empty list without querying Play;
                        // since the code is not OK, mPurchases is left unchanged.
                        onQueryPurchasesFinished(new ValdefenPurchaseResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED).build(), new ArrayList<>()), listener);
                    }
                } else {
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new ValdefenQueryPurchasesResponseListener(time, listener));
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Public, so callers can also reconnect directly. executeOnSuccess runs only when setup
     * returns OK; on any other code it is dropped and mIsServiceConnected keeps its value.
     */
    public void startServiceConnection(final Runnable executeOnSuccess)
    {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The next request then sees false and starts a new connection before running.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Each request issued while disconnected starts its own connection attempt and does not run if
     * that attempt fails. After destroy() no request runs.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            return;
        }
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

    /**
     * Inner, non-static class pairing a BillingResult with a purchase list; its constructor is not
     * public, so code outside the package only receives instances.
     */
    public class ValdefenPurchaseResult {
        private BillingResult mBillingResult;
        private List<Purchase> mPurchaseList;

        ValdefenPurchaseResult(BillingResult billingResult, List<Purchase> purchaseList)
        {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        /**
         * Reads the code from the wrapped BillingResult on each call.
         */
        public int getResponseCode() { return mBillingResult.getResponseCode(); }

        /**
         * Empty, not null, for the unsupported-subscription result; for library results it is the
         * list the library passed.
         */
        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
