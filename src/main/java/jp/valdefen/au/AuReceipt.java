/*
 * Converts between store item ids and the app's SKU strings using a fixed static table, and holds
 * the fields of one receipt. getOriginalItemId looks up a store id directly, while getAuItemId
 * scans the values in a linear pass and returns the first key that matches. startConsume reads
 * mItemId, mPayInfoNo and mCommodityId from an instance.
 */
package jp.valdefen.au;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuReceipt {

  /**
   * Returns null for null or empty input and also for ids that are not in the table.
   */
  public static String getOriginalItemId(String auItemId) {
    if (TextUtils.isEmpty(auItemId)) {
      return null;
    }
    String originalItemId = ItemIdMap.get(auItemId);
    return originalItemId;
  }

  /**
   * Reverse lookup by linear scan; "jp.valdefen.quizwiz.d_crystal6" gives "I469800000019". If two
   * keys shared a value, HashMap iteration order would decide which key is returned.
   */
  public static String getAuItemId(String originalItemId) {
    if (TextUtils.isEmpty(originalItemId)) {
      return null;
    }
    Map.Entry<String, String> entry;
    for (Iterator<Map.Entry<String, String>> iterator = ItemIdMap.entrySet().iterator(); iterator.hasNext(); ) {
      entry = iterator.next();
      String key = entry.getKey();
      String value = entry.getValue();
      if (value.equals(originalItemId)) {
        return key;
      }
    }
    return null;
  }





  //auのitemIDとSKUの対応表
  private static HashMap<String, String> ItemIdMap = new HashMap<String, String>() {{
    // Keys are store item ids and values are SKUs; both lookup directions depend on this one
    // table.
    put("I469800000013", "jp.valdefen.quizwiz.crystal1");
    put("I469800000014", "jp.valdefen.quizwiz.crystal6");
    put("I469800000015", "jp.valdefen.quizwiz.crystal12");
    put("I469800000016", "jp.valdefen.quizwiz.crystal30");
    put("I469800000017", "jp.valdefen.quizwiz.crystal60");
    put("I469800000018", "jp.valdefen.quizwiz.crystal85");
    put("I469800000019", "jp.valdefen.quizwiz.d_crystal6");
    put("I469800000020", "jp.valdefen.quizwiz.d_crystal12");
    put("I469800000021", "jp.valdefen.quizwiz.d_crystal30");
    put("I469800000022", "jp.valdefen.quizwiz.d_crystal60");
    put("I469800000023", "jp.valdefen.quizwiz.d_crystal85");
  }};


  public String mItemId;
  public String mPayInfoNo;
  public String mCommodityId;
  public String mSummary;
  public String mIssueId;
  public String mIssueDate;
  public String mPayDate;
  public String mSku;
  public String mValidityTerm;
  public int mValidityCount;
  public int mUsedCount;

}
