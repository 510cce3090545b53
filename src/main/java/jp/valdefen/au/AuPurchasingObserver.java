/*
 * Connects the app's purchase, consume and restore requests to an ALMLClient and turns its
 * asynchronous receipt callbacks back into listener notifications. Each start method gets a bound
 * client from getAlmlClient, stores the caller's listener in a field, and calls issueReceipt,
 * updateReceipt or confirmReceipt with this object as the callback. The matching on...Result
 * method later reads that field, so a second request of the same kind made before the callback
 * arrives replaces the listener that receives the result. Successful results go through
 * validateAndParseReceipt, which checks the signature against the embedded RSA public key before
 * parsing. The client and the key are static, so all instances share them.
 */
package jp.valdefen.au;

import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import jp.valdefen.quizwiz.Config;
import jp.valdefen.quizwiz.StartActivity;

/**
 * au向けアイテム購入のオーバーライドを行う。
 */
public class AuPurchasingObserver implements ALMLClient.IItemReceiptCallback {

  protected static final String  TAG             = "AuPurchasingObserver";
  private StartActivity          mBaseActivity;                                              // アクティビティ
  private Handler                mHandler;                                                   // ダイアログ表示に使用するハンドラ
  /**
   * Listener of the latest startPurchase call, which onIssueReceiptResult notifies.
   */
  private AuPurchaseListener     mPurchaseListener;
  /**
   * Listener of the latest startConsume call, which onUpdateReceiptResult notifies.
   */
  private AuConsumeListener      mConsumeListener;
  /**
   * Listener of the latest checkInventory call, which onConfirmReceiptResult notifies.
   */
  private AuRestoreListener      mRestoreListener;
  /**
   * Static, so every instance shares one bound client; the callbacks set it to null on results -98
   * and -6 so that the next request creates and binds a new one.
   */
  private static ALMLClient      mAlmlClient;

  // KddiStore(au market)アプリとの連携関係
  private static final String  PUBLIC_KEY_BASE64_STRING = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+iVu7+P0Qu6QJzc6pnnj16oyhJbN/YhesS2wPXmGCug526RzMNuB68A9QSJxAokEJUyJvilHuC4eVhWFCAtvQniomtbc8fwU3jpXla8KKFxhIPSaUmJUj3ryB0Lw0rC+vmiMO5B64DTcFUYzCftBLbAiVCmKzjq5W2rDQGfBY7wIDAQAB";
  /**
   * Built lazily from the Base64 text; it stays null if key construction throws, and getPublicKey
   * then tries again on its next call.
   */
  private static PublicKey       PUBLIC_KEY             = null;


  /**
   * Makes sure a key build has been attempted before returning, so callers get either the key or
   * null.
   */
  private static PublicKey getPublicKey() {
    if (PUBLIC_KEY == null) {
      initPublicKey();
    }
    return PUBLIC_KEY;
  }

  /**
   * The Handler is created on the constructing thread, so dialogs posted through it run there; the
   * key is built here so that later receipt checks need not build it.
   */
  public AuPurchasingObserver(StartActivity baseActivity, Config config) {
    mBaseActivity = baseActivity;
    mHandler = new Handler();
    initPublicKey();
  }

  private static void initPublicKey()  {
    if (PUBLIC_KEY == null) {
      // The decoded bytes must be a DER X.509 SubjectPublicKeyInfo structure, which is the format
      // X509EncodedKeySpec expects.
      byte[] decodedkey = Base64.decode(PUBLIC_KEY_BASE64_STRING, Base64.NO_WRAP);
      try {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedkey);
        PUBLIC_KEY = keyFactory.generatePublic(keySpec);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (InvalidKeySpecException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the cached client if there is one; otherwise it creates a client, binds it to the
   * activity and checks the bind result.
   */
  private ALMLClient getAlmlClient() {
    if (mAlmlClient != null) {
      return mAlmlClient;
    }
    mAlmlClient = new ALMLClient();
    int bindResult = mAlmlClient.bind(mBaseActivity);
    // Each recognised negative bind result shows its own dialog (install, permission or
    // application error) and returns null, and callers then report failure to their listener; any
    // other value counts as success.
    if(bindResult == -1) {
        AuDialog.showAuMarketAppInstallDialog(mBaseActivity, mHandler);
        return null;
    } else if(bindResult == -2) {
        AuDialog.showPermissionErrorDialog(mBaseActivity, mHandler);
        return null;
    } else if (bindResult == -99) {
        AuDialog.showApplicationErrorDialog(mBaseActivity, mHandler);
        return null;
    }
    return mAlmlClient;
  }

  /**
   * ユーザが所有しているアイテムの状態を取得する。
   *
   * 取得した結果は、AuRestoreListener のそれぞれのメソッドで取得できる。
   * 行われる確認処理
   *    - 未消費アイテムがあるか
   */
  public void checkInventory(AuRestoreListener restoreListener) {
    // A null listener turns the call into a no-op, because there would be nowhere to report the
    // result.
    if (restoreListener == null) {
      return;
    }

    ALMLClient almlClient = getAlmlClient();
    if (almlClient == null) {
      restoreListener.notifyAuPurchaseRestoreFailed();
      return;
    }
    // The listener is stored only after a client is obtained, so a failed bind reports to the
    // given listener without replacing the stored one.
    mRestoreListener = restoreListener;
    String clientAppId = mBaseActivity.getPackageName();
    // The result arrives later in onConfirmReceiptResult.
    almlClient.confirmReceipt(clientAppId, this, "", "", "", 1);
  }

  /**
   * Uses updateReceipt to mark the receipt's item as used, passing the item id, pay info number
   * and commodity id read from the receipt, which must be non-null.
   */
  public void startConsume(AuReceipt receipt, AuConsumeListener consumeListener) {
    if (consumeListener == null) {
      return;
    }

    ALMLClient almlClient = getAlmlClient();
    if (almlClient == null) {
      consumeListener.notifyAuPurchaseConsumeFailed();
      return;
    }

    mConsumeListener = consumeListener;
    String payInfoNo = receipt.mPayInfoNo;
    String itemId = receipt.mItemId;
    String clientAppId = mBaseActivity.getPackageName();
    String commodityId = receipt.mCommodityId;
    almlClient.updateReceipt(clientAppId, this, itemId, payInfoNo, commodityId, "", "1");
  }

  /**
   * アイテムの購入を開始する。
   *
   * アイテムの購入フローが開始され、ユーザはアイテムの決済をすることになる。
   * 処理が終わると結果を AuPurchaseListener を通して返す。
   */
  public void startPurchase(String sku, String extraData, AuPurchaseListener purchaseListener) {
    if (purchaseListener == null) {
      return;
    }
    // A null extraData is turned into an empty string before it is passed to issueReceipt.
    if (extraData == null) {
        extraData = "";
    }
    ALMLClient almlClient = getAlmlClient();
    if (almlClient == null) {
        purchaseListener.notifyAuPurchaseFailed();
        return;
    }
    // Converts the SKU to the store item id through a reverse lookup, so
    // "jp.valdefen.quizwiz.crystal6" becomes "I469800000014"; an unmapped SKU fails here before
    // any store call.
    String itemId = AuReceipt.getAuItemId(sku);
    if (itemId == null) {
        purchaseListener.notifyAuPurchaseFailed();
        return;
    }
    mPurchaseListener = purchaseListener;
    String clientAppId = mBaseActivity.getPackageName();
    almlClient.issueReceipt(clientAppId, this, itemId, extraData, "");
  }

  /**
   * レシート確認結果コールバック
   */
  @Override
  public void onConfirmReceiptResult(int resultCode, String data, String signature, Map<String, Object> resultInfo) {
    Log.d(TAG, "Time=" + System.currentTimeMillis() + "onConfirmReceiptResult: resultCode=" + resultCode + ", receipt=" + data);
    // -98 and -6 drop the cached client so the next request binds again; both codes still reach
    // their cases in the switch below.
    if(resultCode == -98 || resultCode == -6) {
        mAlmlClient = null;
    }
    switch (resultCode) {
      case 0:
        // Even with a success code, a receipt that fails signature checking or parsing is reported
        // as a restore failure.
        AuPurchase purchase = validateAndParseReceipt(data, signature);
        if (purchase == null) {
          Log.d(TAG, "mGotInventoryListener,onConfirmReceiptResult: failed validateAndParseReceipt. receipt=" + data
              + ", signature=" + signature);
          mRestoreListener.notifyAuPurchaseRestoreFailed();
        } else {
          mRestoreListener.notifyAuPurchaseRestoreSucceed(purchase);
        }
        break;
      // Reported as success with an empty AuPurchase, so restore listeners must handle a purchase
      // whose fields are unset.
      case -24:
        purchase = new AuPurchase();
        //未消費のアイテム情報がありません。
        mRestoreListener.notifyAuPurchaseRestoreSucceed(purchase);
        break;
      // These codes only log and report failure, with no dialog.
      case -40:
      case -9:
      case -8:
      case -6:
      case -3:
        Log.d(TAG, "confirmReceipt: resultCode = " + resultCode);
        //ALMLクライアントライブラリ内部エラーが発生しました。
        mRestoreListener.notifyAuPurchaseRestoreFailed();
        break;
      // These codes show an error dialog chosen by resultCode before reporting failure.
      case -98:
      case -99:
      case -5:
      case -4:
      case -2:
      case -1:
        AuDialog.showConfirmReceiptErrorDialog(resultCode, mBaseActivity, mHandler);
        mRestoreListener.notifyAuPurchaseRestoreFailed();
        break;
      // The Intent stored under "intent" in resultInfo goes to the dialog; if that entry is
      // missing, the cast yields null.
      case -93:
        AuDialog.showDisabledAUIDSettingErrorDialog((Intent)resultInfo.get("intent"), mBaseActivity, mHandler);
        mRestoreListener.notifyAuPurchaseRestoreFailed();
        break;
      // Any other code notifies no listener.
      default:
        break;
    }


  }

  /**
   * レシート更新結果コールバック
   */
  @Override
  public void onUpdateReceiptResult(int resultCode, String data, String signature, Map<String, Object> resultInfo) {
    Log.d(TAG, "onConfirmReceiptResult: resultCode=" + resultCode + ", receipt=" + data);
    if(resultCode == -98 || resultCode == -6) {
        mAlmlClient = null;
    }
    switch (resultCode) {
      case 0:
        // A success code whose receipt fails validation is reported as a consume failure.
        AuPurchase purchase = validateAndParseReceipt(data, signature);
        if (purchase == null) {
          mConsumeListener.notifyAuPurchaseConsumeFailed();
        } else {
          mConsumeListener.notifyAuPurchaseConsumeSucceed(purchase);
        }
        break;
      // The only path to notifyAuPurchaseConsumeCanceled, and no dialog is shown.
      case -22:
        //レシート更新処理が途中でキャンセルされました。
        mConsumeListener.notifyAuPurchaseConsumeCanceled();
        break;
      // -24, -23 and -28 fall through into the same dialog-and-failure handling as the codes below
      // them.
      case -24:
        // 対象のアイテム情報がありません
      case -23:
        //アイテムの支払い済レシートを所有していません。
      case -28:
        // 対象のアイテム情報を更新する権限がありません
      case -99:
      case -98:
      case -5:
      case -4:
      case -2:
      case -1:
        AuDialog.showUpdateReceiptErrorDialog(resultCode, mBaseActivity, mHandler);
        mConsumeListener.notifyAuPurchaseConsumeFailed();
        break;
      // These codes only log and report failure.
      case -40:
      case -9:
      case -8:
      case -6:
      case -3:
        Log.d(TAG, "confirmReceipt: resultCode = " + resultCode);
        //ALMLクライアントライブラリ内部エラーが発生しました。
        mConsumeListener.notifyAuPurchaseConsumeFailed();
        break;
      case -93:
        AuDialog.showDisabledAUIDSettingErrorDialog((Intent)resultInfo.get("intent"), mBaseActivity, mHandler);
        mConsumeListener.notifyAuPurchaseConsumeFailed();
        break;
      // Any other code notifies no listener.
      default:
        break;
    }
  }

  /**
   * アイテム購入結果コールバック
   */
  @Override
  public void onIssueReceiptResult(int resultCode, String data, String signature, Map<String, Object> resultInfo) {
    Log.d(TAG, "onIssueReceiptResult: resultCode=" + resultCode + ", receipt=" + data);
    if(resultCode == -98 || resultCode == -6) {
        mAlmlClient = null;
    }
    switch (resultCode) {
      case 0:
        // A success code whose receipt fails validation is reported as a purchase failure.
        AuPurchase purchase = validateAndParseReceipt(data, signature);
        if (purchase == null) {
          mPurchaseListener.notifyAuPurchaseFailed();
        } else {
          mPurchaseListener.notifyAuPurchaseSucceed(purchase);
        }
        break;
      // Shows a cancel dialog and is the only path to notifyAuPurchaseCancelled.
      case -20:
        //アイテム購入処理が途中でキャンセルされました。
        AuDialog.showIssueReceiptCancelDialog(mBaseActivity, mHandler);
        mPurchaseListener.notifyAuPurchaseCancelled();
        break;
      case -40:
      case -9:
      case -8:
      case -6:
      case -3:
        Log.d(TAG, "issueReceipt: resultCode = " + resultCode);
        //ALMLクライアントライブラリ内部エラーが発生しました。
        mPurchaseListener.notifyAuPurchaseFailed();
        break;
      case -99:
      case -98:
      case -21:
        //au IDが設定されていません
      case -5:
      case -4:
      case -2:
      case -1:
        AuDialog.showIssueReceiptErrorDialog(resultCode, mBaseActivity, mHandler);
        mPurchaseListener.notifyAuPurchaseFailed();
        break;
      // -24, -90 and -91 behave the same as the group above: the issue error dialog followed by
      // failure.
      case -24:
      case -90:
        //  お支払い情報に登録されたクレジットカードが無いのでご購入はできません。
      case -91:
        //  au ID決済が利用できないため支払い情報を登録することができません。
        AuDialog.showIssueReceiptErrorDialog(resultCode, mBaseActivity, mHandler);
        mPurchaseListener.notifyAuPurchaseFailed();
        break;
      case -93:
        AuDialog.showDisabledAUIDSettingErrorDialog((Intent)resultInfo.get("intent"), mBaseActivity, mHandler);
        mPurchaseListener.notifyAuPurchaseFailed();
        break;
      // Any other code notifies no listener.
      default:
        break;
    }
  }

  /**
   * アイテム廃棄結果コールバック
   */
  @Override
  public void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo) {

  }

  /**
   * Returns null on any missing input, failed signature check or failed parse; otherwise it
   * attaches the raw receipt and signature so the purchase can be checked again later.
   */
  protected static AuPurchase validateAndParseReceipt(String receipt, String signature) {
    if (receipt == null || signature == null){
      return null;
    }

    boolean succeess = AuUtil.validateReceipt(receipt, signature, getPublicKey());
    if (!succeess) {
      return null;
    }

    AuRceiptParsar parser = new AuRceiptParsar();
    AuPurchase purchase = parser.parse(receipt);
    if (purchase == null) {
      return null;
    }

    purchase.mOriginalXml = receipt;
    purchase.mSignature = signature;
    return purchase;
  }

  /**
   * Takes stored receipt text and its signature, such as saved mOriginalXml and mSignature values,
   * and runs the full validation and parse again.
   */
  public static AuPurchase getPurchaseFromJsonString(String originalXml, String signature) {
    AuPurchase purchase = validateAndParseReceipt(originalXml, signature);
    return purchase;
  }

  /**
   * Purchase outcomes; cancellation is reported separately from failure.
   */
  public static interface AuPurchaseListener {
    public void notifyAuPurchaseSucceed(AuPurchase purchase);
    public void notifyAuPurchaseCancelled();
    public void notifyAuPurchaseFailed();
  }

  public static interface AuConsumeListener {
    public void notifyAuPurchaseConsumeSucceed(AuPurchase purchase);
    public void notifyAuPurchaseConsumeCanceled();
    public void notifyAuPurchaseConsumeFailed();
  }

  /**
   * Restore has no cancelled outcome; an empty inventory also counts as success.
   */
  public static interface AuRestoreListener {
    public void notifyAuPurchaseRestoreSucceed(AuPurchase purchase);
    public void notifyAuPurchaseRestoreFailed();
  }

}
