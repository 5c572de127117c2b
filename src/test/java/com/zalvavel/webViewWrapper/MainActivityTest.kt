/*
 * Drives MainActivity under Robolectric and checks the start address, the missing-WebView and
 * no-network alerts, permission requests, back handling, link routing, geolocation and popup
 * windows. Each test calls create(), which builds a fresh activity into controller. The activity,
 * webView and lastUrl getters read through controller, so a second create() retargets them. The
 * @Before defaults describe a working device, and a test undoes one of them before create() to
 * reach an error path. Page events are simulated by calling the clients the activity installed on
 * its WebView shadow.
 */
package com.zalvavel.webViewWrapper

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity must load this address with ?appType=android appended; the geolocation test
     * compares origins against it without the trailing slash.
     */
    private val start = "http://localhost:8080/"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webview)!!
    /**
     * Holds the last loadUrl argument, javascript: URLs included, so tests reload start before an
     * action to see whether that action sent anything.
     */
    private val lastUrl get() = shadowOf(webView).lastLoadedUrl

    /** Plays the page's part: the renderer's handler and the href of the focused node. */
    class Page(context: Context, private val href: String) : WebView(context) {
        /**
         * A real main-looper handler, so code that takes this view's handler to build a message
         * gets one under Robolectric.
         */
        override fun getHandler() = Handler(Looper.getMainLooper())
        /**
         * Fills the message's data at once with href under the key url, so whatever reads that key
         * after the call sees this test's href.
         */
        override fun requestFocusNodeHref(hrefMsg: Message?) = hrefMsg!!.data.putString("url", href)
    }

    @Before
    fun device() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET)
    }

    /**
     * Runs only onCreate, then idles the main looper so posted alerts and loads are done before
     * asserts.
     */
    private fun create(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun resume() = controller.start().postCreate(null).resume().visible()

    /**
     * Calls View's non-public focus handler by reflection to mark the view as focused, which the
     * activity's back handling then picks up.
     */
    private fun focus(view: View) = ReflectionHelpers.callInstanceMethod<Any>(view, "handleFocusGainInternal",
        ClassParameter.from(Int::class.java, View.FOCUS_DOWN), ClassParameter.from(Rect::class.java, null))

    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.alertTitle)?.text

    /**
     * The cast fits the activity's appcompat error alerts; popup dialogs are framework
     * AlertDialogs and would fail it.
     */
    private fun click(which: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** window.open from the page; returns the WebView handed to the transport, if any. */
    private fun open(href: String, isDialog: Boolean = true, isUserGesture: Boolean = true): WebView? {
        // WebViewTransport is an inner class, so it is built from the main view; a popup handed
        // over appears as its webView.
        val transport = webView.WebViewTransport()
        val page = Page(activity, href)
        val client = shadowOf(webView).webChromeClient
        val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        val created = client.onCreateWindow(page, isDialog, isUserGesture, msg)
        // The returned boolean must match the transport, so a null result means the request was
        // refused.
        assertEquals(created, transport.webView != null)
        return transport.webView
    }

    @Test
    fun splashStartsMainActivityAndFinishes() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    @Config(shadows = [DebuggingShadow::class])
    fun mainScreenLoadsStartAddressWithSettings() {
        create()
        // false rather than null: the activity must switch debugging off explicitly.
        assertEquals(false, DebuggingShadow.enabled)
        assertEquals("$start?appType=android", lastUrl)
        with(webView.settings) {
            // window.open reaches onCreateWindow only with multiple windows supported, which the
            // popup tests rely on.
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            assertTrue(userAgentString.startsWith("Mozilla/5.0 (Linux; Android 8.1.0)"))
        }
        resume()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertNull(dialogTitle())
    }

    @Test
    fun deviceWithoutWebViewShowsBlockingAlert() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false)
        create()
        assertEquals(app.getString(R.string.webview_error_title), dialogTitle())
        // Not cancelable, so the positive button is the only way out, and it finishes the
        // activity.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        assertNull(lastUrl)
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noNetworkAlertRetriesOrCloses() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        create()
        assertEquals(app.getString(R.string.connection_error_title), dialogTitle())
        assertNull(lastUrl)
        // Positive is the retry: it finishes and starts the same intent again.
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertEquals(activity.intent, shadowOf(activity).nextStartedActivity)

        create()
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        // nextStartedActivity removes what it returns, so the restart read above is gone and null
        // means the negative button started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun permissionsRequestedWhenNotGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each create() is a new activity, so the request seen belongs to this launch alone.
        var request = shadowOf(create()).lastRequestedPermission
        assertEquals(999, request.requestCode)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())

        shadowOf(app).denyPermissions(Manifest.permission.INTERNET)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        request = shadowOf(create()).lastRequestedPermission
        assertEquals(998, request.requestCode)
        assertEquals(Manifest.permission.INTERNET, request.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        assertNull(shadowOf(create()).lastRequestedPermission)
    }

    @Test
    fun pageFinishedSetsNativeOncePerClient() {
        create()
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, start)
        assertEquals("javascript:setAsNative('android')", lastUrl)
        // This load replaces lastUrl, so a second setAsNative from the same client would show up
        // as the last load.
        webView.loadUrl("$start#next")
        client.onPageFinished(webView, "$start#next")
        assertEquals("$start#next", lastUrl)
    }

    @Test
    fun resumeCallsPageUnlessPopupOpen() {
        create()
        resume()
        assertEquals("javascript:onResume()", lastUrl)
        // A popup is now open; reloading start makes visible that pause and resume then send
        // nothing to the page.
        open("")
        webView.loadUrl(start)
        controller.pause().resume()
        assertEquals(start, lastUrl)
    }

    @Test
    fun backStepsBackInFocusedViewElseFinishes() {
        create()
        resume()
        // Two history entries give the view a page to go back to.
        repeat(2) { shadowOf(webView).pushEntryToHistory(start) }
        focus(webView)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        val popup = open("")!!
        repeat(2) { shadowOf(popup).pushEntryToHistory(start) }
        // Focus leaves the main view, so back must pick the popup.
        webView.clearFocus()
        focus(popup)
        activity.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        assertFalse(activity.isFinishing)

        popup.clearFocus()
        focus(webView)
        // Main view focused again after its one back step, popup still open; this time back
        // finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun linksWithTheNumberOpenOutside() {
        create()
        val client = shadowOf(webView).webViewClient
        // Neither a mailto link with the number nor a start page without it is taken over.
        assertFalse(client.shouldOverrideUrlLoading(webView, "mailto:a@localhost/2131492909"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "${start}page"))
        assertNull(shadowOf(activity).nextStartedActivity)
        val url = "${start}item/2131492909"
        // A start-address URL with the number in its path is taken over and started as an
        // ACTION_VIEW intent, while the WebView keeps its start load.
        assertTrue(client.shouldOverrideUrlLoading(webView, url))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("$start?appType=android", lastUrl)
    }

    @Test
    fun geolocationOnlyForStartOrigin() {
        create()
        val answers = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain ->
            assertFalse(retain)
            // Each answer is kept by origin; none may be remembered.
            answers[origin] = allow
        }
        // The exact start origin, then variants in scheme, host and port; only the first is
        // allowed.
        val origins = listOf("http://localhost:8080", "https://localhost:8080", "http://127.0.0.1:8080", "http://localhost:8081")
        origins.forEach { shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(it, callback) }
        assertEquals(listOf(true, false, false, false), origins.map { answers[it] })
    }

    @Test
    fun windowOpenCreatesPopupOnlyWhenAllowed() {
        create()
        // Refused without a user gesture, and as a non-dialog window for an ordinary URL; neither
        // shows a dialog.
        assertNull(open("${start}other", isDialog = true, isUserGesture = false))
        assertNull(open("${start}other", isDialog = false))
        assertNull(ShadowDialog.getLatestDialog())
        val client = shadowOf(webView).webChromeClient as MainWebView.UriChromeClient
        // Also refused with no message, or one whose obj holds no transport.
        assertFalse(client.handleCreateWebWindowRequest(null, ""))
        assertFalse(client.handleCreateWebWindowRequest(Message.obtain(), ""))

        // A non-dialog request is accepted for a fullscreen path.
        assertNotNull(open("${start}fullscreen/x", isDialog = false))
        val popup = open("")!!
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // When the popup's page finishes, script setting a 500px height is loaded into the popup;
        // the main view keeps its start load.
        shadowOf(popup).webViewClient.onPageFinished(popup, start)
        assertTrue(shadowOf(popup).lastLoadedUrl.contains("height: 500px"))
        assertEquals("$start?appType=android", lastUrl)
    }

    @Test
    fun preventedUrlOpensCustomTab() {
        create()
        // An external path is refused as a popup and started as an ACTION_VIEW intent instead,
        // with no dialog.
        val url = "${start}external/x"
        assertNull(open(url))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun popupClosesByPageButtonOrBack() {
        create()
        resume()
        // The page's window.close (a second close is harmless), the Close button, and the back key,
        // which cancels the dialog.
        val closes = listOf<(WebView, AlertDialog) -> Unit>(
            { popup, _ ->
                shadowOf(popup).webChromeClient.onCloseWindow(popup)
                shadowOf(webView).webChromeClient.onCloseWindow(popup)
            },
            { _, dialog -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() },
            { _, dialog -> dialog.onBackPressed() })
        for (close in closes) {
            val popup = open("")!!
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            close(popup, dialog)
            // Idles so the dismissal and the popup's destruction have run.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
            assertTrue(shadowOf(popup).wasDestroyCalled())
            // After a reset of lastUrl, onResume() reaches the page again, so every close path
            // cleared the popup-open state.
            webView.loadUrl(start)
            controller.pause().resume()
            assertEquals("javascript:onResume()", lastUrl)
        }
    }
}
