/*
 * Wraps the activity's WebView and the popup windows its page opens. init stores the target URL
 * and pattern lists, sets up cookies, settings and both clients, then loads the URL with an
 * appType=android query. UriWebViewClient tells the main page it runs natively, and
 * UriChromeClient turns a user-gesture window.open into either a Custom Tab or a second WebView
 * shown in a dialog. webViewPop and popupDialog hold the open popup; handleCloseWebWindowRequest
 * clears them, and resumeAngularApp and canGoBack check webViewPop.
 */
package com.zalvavel.webViewWrapper

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout

class MainWebView (
    private val activity: MainActivity,
    private val webView: WebView
) {

    private var popupDialog: AlertDialog? = null
    private var webViewPop: WebView? = null
    private var container: ConstraintLayout? = null;
    private var context: Context? = null;
    /**
     * Empty until init; isHostOrigin then finds no host, so geolocation is denied to every origin.
     */
    private var hostUrl: String = ""
    private var preventModalUrls = arrayOf<String>()
    private var allowedFullScreenUrls = arrayOf<String>()

    /**
     * Fixed mobile Chrome user agent, set on the main view and on each popup view.
     */
    private val userAgentString =
        "Mozilla/5.0 (Linux; Android 8.1.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3384.0 Mobile Safari/537.36"

    val myWebView: WebView
        get() = webView

    fun init(
        target_url: String,
        preventModalUrls : Array<String>,
        allowedFullScreenUrls : Array<String>,
        context: Context?,
        container: ConstraintLayout?
    ) {

        this.preventModalUrls = preventModalUrls

        this.allowedFullScreenUrls = allowedFullScreenUrls

        this.hostUrl = target_url

        this.context = context

        this.container = container

        setupSettings()

        // The marker is appended with '?', so target_url is expected to carry no query of its own.
        webView.loadUrl("$target_url?appType=android")
    }

    /**
     * Back is consumed only by a view that has focus and has history, and steps that view's history
     * back.
     */
    fun canGoBack(): Boolean {
        // && binds tighter than ||, so the popup is tried only when the main view is unfocused or
        // has no history. goBack returns Unit, which makes the != null test true whenever goBack
        // ran.
        return myWebView.isFocused && myWebView.canGoBack() .also { if (it) myWebView.goBack() } ||
                webViewPop?.isFocused == true && webViewPop?.canGoBack() == true && webViewPop?.goBack() != null
    }

    fun resumeAngularApp() {
        // Skip while a popup window is open
        if (webViewPop != null) return
        webView.loadUrl("javascript:onResume()")
    }

    private fun setupSettings()
    {

        // Cookies are accepted, including third-party ones for the main view, and flushed to
        // storage before the first page loads.
        CookieManager.getInstance().setAcceptCookie(true)

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        CookieManager.getInstance().flush()

        with(webView.settings){
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            // Both window flags are needed for window.open calls to reach
            // UriChromeClient.onCreateWindow.
            @Suppress("DEPRECATION")
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // Qualified because inside with(settings) the bare name resolves to the WebSettings
            // property.
            userAgentString = this@MainWebView.userAgentString
        }

        // Transparent, so the layout behind shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)

        webView.webViewClient = UriWebViewClient()

        webView.webChromeClient = UriChromeClient(userAgentString)
    }


    /**
     * True when any pattern occurs anywhere in the url; for example, pattern /checkout matches a
     * url ending in /checkout?step=2.
     */
    private fun isPreventModalUrl(url: String): Boolean {
        for (pattern in preventModalUrls) {
            if (url.contains(pattern)) {
                return true
            }
        }
        return false
    }

    /**
     * Origins match only when scheme, host (both case-insensitive) and port all agree. Uri.getPort
     * gives -1 for an absent port, so an origin written with :443 does not match a host URL that
     * has no port.
     */
    private fun isHostOrigin(origin: String): Boolean {
        val originUri = Uri.parse(origin)
        val hostUri = Uri.parse(hostUrl)
        val host = hostUri.host ?: return false
        return originUri.scheme.equals(hostUri.scheme, ignoreCase = true) &&
                host.equals(originUri.host, ignoreCase = true) &&
                originUri.port == hostUri.port
    }

    private fun allowFullScreen(url: String): Boolean {
        for (pattern in allowedFullScreenUrls) {
            if (url.contains(pattern)) {
                return true
            }
        }
        return false
    }

    /**
     * The main view has one instance and each popup gets a fresh one, so the flag below is kept
     * per view.
     */
    private inner class UriWebViewClient : WebViewClient() {

        /**
         * Sends setAsNative once per client, after the first finished page; later navigations in
         * the main view do not send it again.
         */
        var isSetAsAndroid = false

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrlOverride(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request becomes the string "null", which is not a network URL, so the WebView
            // loads it normally.
            return handleUrlOverride(view, request?.url.toString())
        }

        private fun setAsAndroid() {
            // Always targets the main view, whichever view finished loading.
            myWebView.loadUrl("javascript:setAsNative('android')")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            if (view === webViewPop)
            {
                injectWebViewHeightCSS(view)
            }
            else
            {
                if (!isSetAsAndroid)
                {
                    setAsAndroid()
                    isSetAsAndroid = true
                }
            }
        }

        /**
         * Non-network URLs, and network URLs without the literal digit sequence, return false so
         * the WebView loads them itself. A network URL containing the sequence goes to an external
         * ACTION_VIEW activity, and the WebView stays on its current page.
         */
        private fun handleUrlOverride(view: WebView?, url: String?): Boolean {
            return if (!URLUtil.isNetworkUrl(url)) {
                false
            } else if (view != null && url != null && url.contains(
                        other = "2131492909",
                        ignoreCase = true
                    )) {
                val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                view.context.startActivity(intent)
                true
            } else {
                false
            }
        }

        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            interceptRequest(url)
            // Only observes the request; the base result lets the WebView fetch the resource
            // itself.
            return super.shouldInterceptRequest(view, url)
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            interceptRequest(request?.url.toString())
                    return super.shouldInterceptRequest(view, request)
        }

        private fun interceptRequest(url: String?) {
        }

        /**
         * Builds a javascript: URL that adds a style element fixing the body height at 500px; it
         * runs after every page load in the popup.
         */
        private fun injectWebViewHeightCSS(view: WebView?) {
            if (view == null) return
            val css: StringBuilder = StringBuilder()
            css.append("javascript:(function() { \n")
            css.append("    \n")
            css.append("                    var node = document.createElement('style');\n")
            css.append("            \n")
            css.append("                    node.type = 'text/css';\n")
            css.append("                    node.innerHTML = 'body {\n")
            css.append("                        height: 500px;\n")
            css.append("                    }';\n")
            css.append("            \n")
            css.append("                    document.head.appendChild(node);\n")
            css.append("                 \n")
            css.append("                    })()")
            view.loadUrl(css.toString())
        }
    }

    inner class UriChromeClient(private val userAgentString: String) : WebChromeClient() {

        /**
         * requestFocusNodeHref puts the focused link's address under the "url" key of the
         * message's data, so the result is empty when no link has focus.
         */
        private fun parseUrl(view: WebView?): String {

            // reads the href of the currently focused node
            val message = view!!.handler.obtainMessage()
            view.requestFocusNodeHref(message)

            return message.data.getString("url") ?: ""
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Grants location only to the host origin and does not retain the decision, so each
            // later request prompts again.
            callback.invoke(origin, isHostOrigin(origin), false)
        }

        /*
        Intercept Modal's when window.open is requested*/
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {

            val urlToLoad = parseUrl(view)

            // A window is created only for a user gesture that is either a dialog or goes to a URL
            // in the full-screen list. Otherwise false is returned, short-circuiting skips the
            // popup entirely, and the page's window.open gets no window.
            return (isUserGesture && isDialog ||
                    isUserGesture && allowFullScreen(urlToLoad)) &&
                    handleCreateWebWindowRequest(resultMsg, urlToLoad)
        }

        // dismiss web pop on close
        override fun onCloseWindow(window: WebView) {
            handleCloseWebWindowRequest()
        }

        fun handleCreateWebWindowRequest(resultMsg: Message?, urlToLoad: String): Boolean {

            if ( resultMsg == null) return false

            if (resultMsg.obj != null && resultMsg.obj is WebView.WebViewTransport)
            {
                // An empty url skips the pattern check and always gets a popup. A matching url
                // opens in a Custom Tab, and false tells the page no window was created.
                return if (urlToLoad != "" && isPreventModalUrl(urlToLoad)) {
                    openCustomTab(urlToLoad)
                    false
                } else {
                    // The popup view and its dialog exist before the transport is filled and sent,
                    // so the WebView loads the new window straight into webViewPop.
                    initWebViewPop()
                    buildModalWindow()
                    // Attach this web popup window as a view
                    (resultMsg.obj as WebView.WebViewTransport).webView = webViewPop
                    // show web popup
                    resultMsg.sendToTarget()
                    true
                }
            }
            else
            {
               return false
            }
        }

        private fun openCustomTab(url: String) {

            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }

        private fun initWebViewPop() {

            this@MainWebView.context ?: return

            webViewPop = WebView(this@MainWebView.context!!)

            CookieManager.getInstance().setAcceptThirdPartyCookies(webViewPop,false)

            CookieManager.getInstance().flush()

            webViewPop?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            webViewPop?.settings?.javaScriptEnabled = true
            webViewPop?.settings?.setSupportMultipleWindows(true)
            webViewPop?.settings?.domStorageEnabled = true
            webViewPop?.settings?.userAgentString = userAgentString
            // Its own UriWebViewClient lets onPageFinished recognise the popup and inject the
            // height CSS. The plain chrome client only handles window.close, so the popup opens no
            // windows of its own.
            webViewPop?.webViewClient = UriWebViewClient()
            webViewPop?.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    handleCloseWebWindowRequest()
                }
            }
        }

        private fun buildModalWindow() {

            popupDialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog).create()
            popupDialog?.setTitle("")
            popupDialog?.setView(webViewPop)
            // Close, and cancelling the dialog as the back key does, destroy and clear the popup's
            // WebView and dismiss the dialog.
            popupDialog?.setButton(AlertDialog.BUTTON_NEGATIVE, "Close") { _, _ ->
                handleCloseWebWindowRequest()
            }
            popupDialog?.setOnCancelListener { handleCloseWebWindowRequest() }
            popupDialog?.show()
            // Cleared after show() so the dialog's window can take focus and raise the soft
            // keyboard for fields in the popup page.
            popupDialog?.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }

        /**
         * Returns early when no popup exists, so Close, cancel and both onCloseWindow callbacks
         * can each fire without a second destroy. Clearing webViewPop lets resumeAngularApp run
         * again.
         */
        fun handleCloseWebWindowRequest() {

            if (webViewPop == null) return

            container?.removeView(webViewPop)
            popupDialog?.dismiss()
            webViewPop?.destroy()
            webViewPop = null
        }
    }
}
