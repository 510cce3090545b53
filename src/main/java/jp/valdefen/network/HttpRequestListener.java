/*
 * Gets either the response body or the exception, together with the task that finished.
 */
package jp.valdefen.network;

/**
 * HttpPostAsyncTask の結果を受け取る。どちらもメインスレッドで呼ばれる。
 */
public interface HttpRequestListener {

	void onReceiveResponse(HttpPostAsyncTask task, String response);

	void onReceiveError(HttpPostAsyncTask task, Exception error);
}
