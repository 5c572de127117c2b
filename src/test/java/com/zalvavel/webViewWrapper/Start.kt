/*
 * Follows the app's launch chain under Robolectric, starting from the package's launch intent. It
 * creates each activity, prints its class and the WebView's first load, runs it to visible, then
 * takes the intent it started as the next one. The final line is the newest dialog's title.
 */
package com.zalvavel.webViewWrapper

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, which stands in for the device: launches the activity that the
 * manifest names as launcher, follows the Intent it starts, and prints what a user would get.
 * Left out of the default test run; README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The host device has WebView.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Stops when an activity starts nothing, or starts an intent with no explicit component.
        while (intent?.component != null) {
            println("started: ${intent.component!!.className}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).create()
            // Read before resume, which sends javascript:onResume() to the same view.
            controller.get().findViewById<WebView>(R.id.webview)?.let {
                println("loaded: ${shadowOf(it).lastLoadedUrl}")
            }
            controller.start().postCreate(null).resume().visible()
            shadowOf(Looper.getMainLooper()).idle()
            // Reading the queue removes the intent, so each start is followed once.
            intent = shadowOf(controller.get()).nextStartedActivity
        }
        // Prints none when no dialog was shown.
        println("dialog: ${ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.alertTitle)?.text ?: "none"}")
    }
}
