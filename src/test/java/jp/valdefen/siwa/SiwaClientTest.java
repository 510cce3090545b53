/*
 * Tests SiwaClient, which lays a login WebView over a StartActivity's content and reports to an
 * OnLoginListener. Each report lands in results as result:data, so comparing the whole list checks
 * both order and count. login checks that exactly one view was added to the content root. post
 * calls postMessage on the JavaScript interface the client registered, as a script in the page
 * would.
 */
package jp.valdefen.siwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.quizwiz.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiwaClientTest {

	private StartActivity activity;
	private ViewGroup root;
	private final List<String> results = new ArrayList<>();
	private final OnLoginListener listener = (result, data) -> results.add(result + ":" + data);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// SiwaClient adds its WebView to the activity's own layout, the first child of the content
		// frame, so child counts are taken there.
		root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** ログインを始め、内容の上に足された WebView を返す */
	private WebView login(String userId) {
		int before = root.getChildCount();
		new SiwaClient(activity).login("com.example.app", "auth.example.com", userId, listener);
		assertEquals(before + 1, root.getChildCount());
		// The new view sits at the old child count, that is, it was added last.
		return (WebView) root.getChildAt(before);
	}

	/** ページが siwainterface.postMessage(data) を呼ぶ */
	private void post(WebView web, String data) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface(SiwaClient.JAVASCRIPT_INTERFACE_NAME);
		// The interface object's class is reached by reflection, and setAccessible lets the call
		// go through even if that class is not public.
		Method m = js.getClass().getMethod("postMessage", String.class);
		m.setAccessible(true);
		m.invoke(js, data);
	}

	// ログイン URL の WebView が内容の上に出て、ページの postMessage が成功とデータを返し、WebView が消える
	@Test
	public void loginShowsWebViewAndPostMessageSucceeds() throws Exception {
		WebView web = login("user-1");
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
		// The URL is built from the auth host, app/v1, the app id, login and the user id, and it
		// is matched by pattern because the numeric t parameter is not fixed.
		assertTrue(shadowOf(web).getLastLoadedUrl().matches(
				"https://auth\\.example\\.com/app/v1/com\\.example\\.app/login/user-1\\?t=\\d+"));

		post(web, "token");
		assertEquals(Arrays.asList(SiwaClient.RESULT_SUCCESS + ":token"), results);
		// Success also takes the WebView off the screen.
		assertNull(web.getParent());
	}

	// 空のメッセージは失敗、戻るキーは取消(一度だけ)、不正な引数は WebView なしで拒否、空のユーザIDはゲストIDになる
	@Test
	public void argumentAndBranchRules() throws Exception {
		// An empty message counts as a login error with empty data.
		post(login("user-1"), "");
		assertEquals(SiwaClient.RESULT_ERROR_LOGIN + ":", results.remove(0));

		WebView web = login("user-1");
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The back press is consumed, and the down and up together must give exactly one cancel.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, down));
		shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, up);
		assertEquals(Arrays.asList(SiwaClient.RESULT_CANCEL + ":"), results);
		assertNull(web.getParent());
		results.clear();

		// An empty user id is replaced by guestUser followed by 36 hex digits and dashes.
		assertTrue(shadowOf(login("")).getLastLoadedUrl().matches(
				"https://auth\\.example\\.com/app/v1/com\\.example\\.app/login/guestUser[0-9a-f-]{36}\\?t=\\d+"));

		// 二度目のログインは前のログインを取り消し、その WebView を外す
		int views = root.getChildCount();
		SiwaClient client = new SiwaClient(activity);
		client.login("com.example.app", "auth.example.com", "user-1", listener);
		client.login("com.example.app", "auth.example.com", "user-2", listener);
		assertEquals(Arrays.asList(SiwaClient.RESULT_CANCEL + ":"), results);
		// Only the second WebView remains: the first one is removed and its listener gets one
		// cancel.
		assertEquals(views + 1, root.getChildCount());
		results.clear();

		views = root.getChildCount();
		// A slash in the host or in the app id, or a null app id, is refused with an
		// invalid-argument result before any WebView is added.
		client.login("com.example.app", "auth/example.com", "user-1", listener);
		client.login("com.example/app", "auth.example.com", "user-1", listener);
		client.login(null, "auth.example.com", "user-1", listener);
		String invalid = SiwaClient.RESULT_INVALID_ARGUMENT + ":";
		assertEquals(Arrays.asList(invalid, invalid, invalid), results);
		assertEquals(views, root.getChildCount());
	}
}
