/*
 * Callbacks for billing events: setup done, product details received, inventory checked, purchases
 * updated, a consume finished, a pending check and the end of processing. Play Billing product and
 * purchase types are passed through as they are.
 */
package jp.valdefen.libs.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * BillingController から課金処理の結果を受け取る。resultType は BillingController.ResultType。
 */
public interface BillingResultListener {

    void onSetupFinished();

    void onProductDataReceived(List<ProductDetails> productDetailsList, int responseCode);

    void onInventoryChecked(List<Purchase> purchases, int resultType, int responseCode,
            boolean onIntent, String productId, String userId);

    void onPurchasesUpdated(List<Purchase> purchases, int resultType, int responseCode);

    void onConsumeFinished(String token, String purchaseId, int responseCode);

    void onCheckedPending(boolean pending, boolean success);

    void onFinished();
}
