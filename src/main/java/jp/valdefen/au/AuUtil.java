/*
 * Helpers for store integration: opening the store's download page in a viewer and verifying a
 * receipt signature. validateReceipt RSA-decrypts the Base64 signature with the public key to get
 * the expected hash text, computes the MD5 of the receipt, writes it as lowercase hex and compares
 * the two strings.
 */
package jp.valdefen.au;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AuUtil {

  private static final String TAG = "AuUtil";

  /**
   * KDDIマーケットをインストールするDL画面へ
   */
  private static final String AU_MARKET_APP_DL_URL = "http://img.au-market.com/update_info/";
  	/**
  	 * Fires an ACTION_VIEW intent for the page address.
  	 */
  	public static void openAuMarketAppDLPage(Context context) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AU_MARKET_APP_DL_URL));
    	context.startActivity(intent);
  	}


  /**
   * 受け取ったレシートの検証
   */
  public static boolean validateReceipt(String receiptData, String signature64Bit, PublicKey publicKey) {
    // Base64.decode throws IllegalArgumentException on malformed input, and nothing here catches
    // it.
    byte[] signature = Base64.decode(signature64Bit, Base64.NO_WRAP);

    // KDDIストアとの署名検証とハッシュ値に変換
    String hashReceipt = null;
    MessageDigest digest = null;
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      // The decrypted plaintext, with its padding removed, is taken as the expected hex digest
      // text, decoded with the platform default charset.
      byte sig[] = cipher.doFinal(signature);
      hashReceipt = new String(sig);
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, e.toString());
      return false;
    } catch (NoSuchPaddingException e) {
      Log.e(TAG, e.toString());
      return false;
    } catch (InvalidKeyException e) {
      Log.e(TAG, e.toString());
      return false;
    } catch (IllegalBlockSizeException e) {
      Log.e(TAG, e.toString());
      return false;
    } catch (BadPaddingException e) {
      Log.e(TAG, e.toString());
      return false;
    }

    if (digest == null) {
      Log.e(TAG, "digest is null");
      return false;
    }

      //ハッシュ値を変換
    digest.update(receiptData.getBytes());
    byte result[] = digest.digest();
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < result.length; i++) {
      // Bytes below 0x10 get a leading zero so each byte gives exactly two characters, e.g. 0x0a
      // becomes "0a"; MD5's 16 bytes give 32 characters.
      if((result[i] & 0xFF) < 0x10) {
        hexString.append("0" + Integer.toHexString((result[i] & 0xFF)));
      } else {
        hexString.append(Integer.toHexString(0xFF & result[i]));
      }
    }
    String hashReceiptTmp = hexString.toString();
      //レシートの検証
    return hashReceiptTmp.equals(hashReceipt);
  }


}
