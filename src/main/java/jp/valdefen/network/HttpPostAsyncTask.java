/*
 * Runs one HTTP POST per execute() on a background thread and hands the outcome to an optional
 * listener on the main thread. The constructor does the setup before any request: it sets the app
 * version on HTTP and builds cookies from Config. doInBackground stores either the reply or the
 * caught exception in the fields. A main-looper Handler then runs onPostExecute, which reports
 * success only when error is null.
 */
package jp.valdefen.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

public class HttpPostAsyncTask {
	
	private HttpRequestListener listener;

	
	private class AsyncRunnable implements Runnable {

		private String result;
		
		private Handler handler = new Handler(Looper.getMainLooper());
		
		public void run() {
			result = doInBackground();

			handler.post(new Runnable() {
				
				public void run() {
					HttpPostAsyncTask.this.onPostExecute(result);
				}
			});
		}
	}

	public void execute() {
		// Each call creates its own single-thread executor, so each call runs one request. The
		// executor is shut down at once, so its thread ends when the request is done.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new AsyncRunnable());
		executor.shutdown();
	}

	
	public HttpPostAsyncTask(Context context, String url, Map<String, String> postData) {
		Config config = new Config(context);
		HTTP.setAppVersion(config.getVersionName());
		this.url = url;
		this.postData = postData;
		this.cookies = HTTP.createCookies(config);
	}


	public void setListener(HttpRequestListener listener) {
		this.listener = listener;
	}


	private String doInBackground(Void ... voids) {
		String result = null;
		try {
			result = HTTP.post(url, postData, cookies);
			// A null reply becomes an exception, so the listener gets onReceiveError rather than a
			// null response.
			if (result == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			error = e;
		}
		return result;
	}


	private void onPostExecute(String result) {
		if (listener != null) {
			if (error == null) {
				listener.onReceiveResponse(this, result);
			} else {
				listener.onReceiveError(this, error);
			}
		}
	}

	private String url;

	private Map<String, String> postData;
	
	private List<String> cookies;

	/**
	 * Written on the worker thread and read later on the main thread in onPostExecute; null there
	 * means success.
	 */
	private Exception error;
}
