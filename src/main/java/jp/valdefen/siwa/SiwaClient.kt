/*
 * Runs a Sign in with Apple login in a WebView laid over the host activity's content. The string
 * overload of login checks its arguments and builds a URL. The URL overload cancels any pending
 * login, records the URL's host in returnHost, stores the listener, then creates and loads the
 * WebView on the UI thread. SiwaWebViewClient shows the WebView for appleid.apple.com pages, hides
 * it for returnHost pages and sends other hosts to an external activity. The listener gets its
 * result from JSInterface.postMessage or from cancelSIWA, then is set to null.
 */
package jp.valdefen.siwa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.UUID

class SiwaClient(private val mActivity : Activity) {

    private var mWebView: WebView? = null
    private var mOnLoginListener: OnLoginListener? = null
    /**
     * Host of the login URL. Pages on this host hide the WebView. It is set back to null when a
     * login ends.
     */
    private var returnHost : String? = null

    companion object {
        const val APPLE_ID_DOMAIN = "appleid.apple.com"
        const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"
        const val TAG = "SiwaClient"

        // Login result.
        const val RESULT_SUCCESS                = 0
        const val RESULT_CANCEL                 = 1
        const val RESULT_INVALID_ARGUMENT       = 2
        const val RESULT_ERROR_LOGIN            = 3
        const val RESULT_ERROR_UNKNOWN          = 99
        const val RESULT_NOT_SUPPORTED_OS_VERSION = 5

        /**
         * isMatch uses containsMatchIn, but these patterns are anchored with ^ and $, so the whole
         * string must match. For example "com.example.app" passes, but "com example" fails on the
         * space.
         */
        const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+$"
        /**
         * Each label before a dot needs at least two characters, and at least one dot is required.
         * So "example.com" and "example.com:8080" pass, while "localhost" and "a.com" fail.
         */
        const val REGEX_DOMAIN = "^([A-Za-z0-9][A-Za-z0-9-]{1,61}\\.)+[A-Za-z]+(:[0-9]+)?$"
        const val REGEX_USER_ID = "^[a-zA-Z0-9-]+$"
    }

    /**
     * The view teardown is posted to the UI thread, but the listener is called straight away on
     * the calling thread. Off the UI thread, the callback can therefore run before the WebView is
     * removed.
     */
    private fun cancelSIWA(result: Int) {
        returnHost = null
        this.mActivity.runOnUiThread{
            mWebView?.let {
                if (it.parent != null) {
                    (it.parent as ViewGroup).removeView(it)
                }
            }
            mWebView?.stopLoading()
            mWebView?.visibility = View.GONE
            mWebView = null
        }
        mOnLoginListener?.onLogin(result, "")
        mOnLoginListener = null
    }

    /**
     * The content view's first child must be a ViewGroup, or the cast fails. The WebView starts
     * hidden and is only shown by showWebView.
     */
    private fun createWebView() {
        this.mActivity.runOnUiThread{
            mWebView = WebView(mActivity.applicationContext)
            mWebView?.let {web ->
                web.visibility = View.GONE
                web.isFocusableInTouchMode = true
                val webSettings = web.settings
                webSettings.javaScriptEnabled = true
                web.addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)

                web.setOnKeyListener { _, _, event ->
                    onKeyEvent(event)
                }

                //Add WebViewClient to WebView.
                web.webViewClient = SiwaWebViewClient()

                //Add Native view. Show on sign in with Apple window or hide.
                val content = this.mActivity.findViewById<ViewGroup>(android.R.id.content)
                (content.getChildAt(0) as ViewGroup).addView(
                    mWebView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.NO_GRAVITY
                    )
                )
            }
        }
    }

    private fun isMatch(str : String, ptn : String) : Boolean{
        return Regex(ptn).containsMatchIn(str)
    }

    /**
     * Every key event is reported as handled, so keys never reach the activity while the WebView
     * has focus. A back key cancels whether it is a down or an up event, and the second call finds
     * the listener already null.
     */
    private fun onKeyEvent(event: KeyEvent?) : Boolean {
        event?.let{
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                cancelSIWA(RESULT_CANCEL)
            }
        }
        return true
    }

    private fun showWebView(show: Boolean) {
        this.mActivity.runOnUiThread {
            if (show) {
                mWebView?.visibility = View.VISIBLE
                mWebView?.requestFocus()
                // Raises the WebView above its siblings, so it covers the app's own views.
                mWebView?.bringToFront()
            } else {
                mWebView?.visibility = View.GONE
            }
        }
    }

    fun login(appId: String?, domain: String?, userId: String?, listener : OnLoginListener?) {
        // A null or empty userId is replaced by "guestUser" followed by a random UUID. That UUID
        // uses only letters, digits and hyphens, so it still matches REGEX_USER_ID.
        val null_user = "guestUser" + UUID.randomUUID().toString()
        val received_properties: LinkedHashMap<String, String?> = linkedMapOf(
            "appID" to (appId?:""),
            "domainName" to (domain?:""),
            "userId" to (if (userId.isNullOrEmpty()) null_user else userId)
        )
        // A null appId or domain became "" above and fails here. Every key is present in the map,
        // so the !! operators cannot throw.
        if (received_properties.values.contains("")
            || !isMatch(received_properties["appID"]!!, REGEX_APP_ID)
            || !isMatch(received_properties["domainName"]!!, REGEX_DOMAIN)
            || !isMatch(received_properties["userId"]!!, REGEX_USER_ID)) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT , "")
            return
        }
        val timeStamp = System.currentTimeMillis()
        val url = "https://$domain/app/v1/$appId/login/${received_properties["userId"]}?t=$timeStamp"

        login(url,listener)
    }

    fun login(url: String , listener: OnLoginListener?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // not supported this os version.
            listener?.onLogin(SiwaClient.RESULT_NOT_SUPPORTED_OS_VERSION, "")
            return
        }
        // A login still pending is cancelled first, so its WebView goes and its listener is told.
        if (mOnLoginListener != null || mWebView != null) {
            cancelSIWA(RESULT_CANCEL)
        }
        val uri : Uri = Uri.parse(url)
        returnHost = uri.host
        mOnLoginListener = listener

        this.mActivity.runOnUiThread {
            // This block already runs on the UI thread, so createWebView's runOnUiThread runs
            // synchronously and mWebView is set before the check below.
            createWebView()
            mWebView?.let{
                it.loadUrl(url)
            }?: run {
                cancelSIWA(RESULT_ERROR_UNKNOWN)
            }
        }
    }

    private inner class SiwaWebViewClient : WebViewClient() {

        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return onKeyEvent(event)
        }

        private fun handleUrl(view: WebView?, uri: Uri?): Boolean {
            // Returning false lets the WebView load the page itself. Returning true means the URL
            // was handed to another app and the WebView stays put.
            return when (uri?.host) {
                APPLE_ID_DOMAIN -> {
                    showWebView(true)
                    false
                }
                // returnHost is read when handleUrl is called, so it is null once a login has
                // ended.
                returnHost -> {
                    showWebView(false)
                    false
                }
                else -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        view?.context?.startActivity(intent)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    true
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUrl(view, request?.url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrl(view, Uri.parse(url))
        }

        /**
         * The first loadUrl does not go through shouldOverrideUrlLoading, so visibility for that
         * page is only set here.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val uri = Uri.parse(url)
            when (uri.host) {
                returnHost -> {
                    showWebView(false)
                }
                APPLE_ID_DOMAIN -> {
                    showWebView(true)
                }
            }
        }

        /**
         * This callback and the WebResourceRequest overload both end the login with
         * RESULT_ERROR_LOGIN. The newer overload also fires for failed subresources, not just the
         * main page.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e("SiwaClient", "onReceivedError:errorCode:${errorCode}")
            cancelSIWA(RESULT_ERROR_LOGIN)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e("SiwaClient", "onReceivedError:error:${error}")
            cancelSIWA(RESULT_ERROR_LOGIN)
        }
    }

    private inner class JSInterface() {
        @JavascriptInterface
        fun postMessage(data: String) {
            returnHost = null
            mActivity.runOnUiThread{
                mWebView?.let {
                    if (it.parent != null) {
                        (it.parent as ViewGroup).removeView(it)
                    }
                }
                mWebView?.stopLoading()
                mWebView?.visibility = View.GONE
                mWebView = null
            }

            var result = RESULT_SUCCESS
            if (data.isEmpty()){
                result = RESULT_ERROR_LOGIN
            }
            mOnLoginListener?.onLogin(result, data)
            mOnLoginListener = null
        }
    }
}
