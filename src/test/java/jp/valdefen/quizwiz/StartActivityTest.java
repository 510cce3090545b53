/*
 * Launches StartActivity once and checks what its start-up leaves in place. It checks the
 * UnityPlayer view filling UnityLayout and the activity handed to AppHelper and
 * InAppBillingHelper. It also checks the notification channel, an initialized AppLovin SDK using
 * MAX mediation, and a registered purchases-updated receiver.
 */
package jp.valdefen.quizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;

import jp.valdefen.iab.IabBroadcastReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class StartActivityTest extends AppTestCase {

	// 起動
	@Test
	public void launchShowsUnityAndSetsUpHelpers() {
		launch();

		FrameLayout unityLayout = activity.findViewById(R.id.UnityLayout);
		assertSame(activity.mUnityPlayer, unityLayout.getChildAt(0));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.mUnityPlayer.getLayoutParams().width);
		assertSame(activity, AppHelper.activity);
		assertSame(activity, InAppBillingHelper.activity);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(activity.getString(R.string.notification_channel_id)));

		AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
		assertTrue(sdk.isInitialized());
		assertEquals(AppLovinMediationProvider.MAX, sdk.getMediationProvider());

		boolean promoReceiver = false;
		for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			// A receiver counts only if it is an IabBroadcastReceiver and its filter also has the
			// purchases-updated action; either alone is not enough.
			promoReceiver |= w.broadcastReceiver instanceof IabBroadcastReceiver
					&& w.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED");
		}
		assertTrue(promoReceiver);
	}
}
