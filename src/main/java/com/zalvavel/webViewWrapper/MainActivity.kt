/*
 * Hosts the wrapped web app on one screen. onCreate checks for WebView support and a network, and
 * stops early behind a dialog if either is missing. Otherwise it asks for runtime permissions and
 * hands the configured URL and pattern lists to MainWebView. Back presses and resumes then go to
 * the same wrapper, which decides whether the page consumes them.
 */
package com.zalvavel.webViewWrapper

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Hosts the wrapped web app. The WebView wrapper is created lazily on first use of myWebView, which
 * is in onCreate once the checks pass, else in onResume.
 */
class MainActivity : AppCompatActivity() {

    private var mContainer: ConstraintLayout? = null

    private var mContext : Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        mContext = applicationContext

        mContainer = findViewById(R.id.webview_frame)

        supportActionBar?.hide()

        // Remote debugging of web contents is turned on only for builds whose manifest marks them
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0);

        // When a dialog was shown the page is not loaded here; the dialog's buttons finish or
        // restart the activity.
        if(checkForAlerts()) return

        /*
          Request the runtime permissions used by the web app
          */
        requestPermissions()

        val preventModalUrls = resources.getStringArray(R.array.prevent_modal_urls)

        val allowedFullscreenURLs = resources.getStringArray(R.array.allowed_fullscreen_urls)

        val url = resources.getString(R.string.web_view_url)

        // This first access of myWebView builds the wrapper around the layout's WebView; init then
        // configures it and loads the URL.
        myWebView.init(url, preventModalUrls, allowedFullscreenURLs, mContext, mContainer)
    }

    override fun onBackPressed() {
        // When MainWebView.canGoBack returns true it has already stepped the focused view's
        // history back, so only a false result lets the activity handle back itself.
        if (!myWebView.canGoBack()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so the page's resume hook fires on first start as well
        // as on each return to the foreground.
        myWebView.resumeAngularApp()
    }

    private val myWebView: MainWebView by lazy {
        MainWebView(this, findViewById(R.id.webview))
    }

    /**
     * Returns true after showing a dialog. With no WebView feature the dialog cannot be dismissed
     * and OK closes the screen. With no network, OK finishes and starts this same intent again to
     * rerun the checks, while the negative button only finishes.
     */
    private fun checkForAlerts(): Boolean {

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.webview_error_title)
                .setMessage(R.string.webview_error_message)
                .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                    finish()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show()
            return true
        }
        if (!checkNetworkConnection()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.connection_error_title)
                .setMessage(R.string.connection_error_message)
                .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                    finish()
                    startActivity(intent)
                }.setNegativeButton(R.string.connection_error_close) { _: DialogInterface, _: Int ->
                    finish()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .show()
            return true
        }
        return false
    }

    private fun checkNetworkConnection(): Boolean {
        val cm = mContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23, an active network whose capabilities can be read counts as connected; older
        // releases use the NetworkInfo connected-or-connecting state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm.activeNetwork != null && cm.getNetworkCapabilities(cm.activeNetwork) != null) {
                return true
            }
        } else {
            if (cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnectedOrConnecting) {
                return true
            }
        }
        return false
    }

    private fun requestPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                999
            )
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.INTERNET), 998)
        }
    }
}
