/*
 * Checks for a companion app package, launches a fixed activity inside it, or opens its store
 * page. Each call uses the context stored by Init. Until Init runs, the check returns false and
 * the launch methods do nothing.
 */
package jp.valdefen.quizwiz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class KumaInstallChecker {
	private static final String ktbPackageName = "jp.valdefen.ktbnews";
	private static final String ktbActivityName = "jp.valdefen.ktbnews.KtbNewsTabActivity";
	private static Context context;
	
	public static void Init(Context ctx){
		context = ctx;
	}
	
	/**
	 * クマホームがインストール済みかどうかのフラグ
	 * @return
	 */
	public static boolean checkInstallKumaHome(){

		if (context == null)
			return false;
		// すべてのアプリ（非システム）における、KTBHomeアプリがあるかどうかを調べる
		boolean hasKtBHome = false;
		
		PackageManager pm = context.getPackageManager();
		// Lists every installed application, and the loop stops at the first match.
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);  // すべてのアプリケーションリストを取得
		for (ApplicationInfo appInfo : list) {
		        // FLAG_SYSTEM is the bit value 1, so comparing the masked flags with 1 tests
		        // exactly that bit.
		        boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;           // システムアプリではないか？
		        if (isSystemApp == false && ktbPackageName.equals(appInfo.packageName)) {
		        	hasKtBHome = true;
		        	break;
		        }
	    }
		Log.e("KumaInstallChecker", "Has KtBHome App = " + hasKtBHome);
		return hasKtBHome;
	}
	
	/**
	 * クマホームアプリを起動する
	 */
	public static void launchKumaHomeApp(){
		if (context == null)
			return;
		// 起動するアクティビティを指定
		Intent intent = new Intent();
		// An explicit component is used, and startActivity throws ActivityNotFoundException when
		// the app is absent; checkInstallKumaHome can confirm it is installed first.
		intent.setClassName(ktbPackageName, ktbActivityName);
		context.startActivity(intent);
	}
	
	/**
	 * クマホームの市場へ飛ばす
	 */
	public static void launchKumaHomeMarket(){
		if (context == null)
			return;
		// Opens the market entry for the companion package rather than this app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ktbPackageName));
		context.startActivity(intent);
	}
}
