/*
 * Records whatever the activity passes to WebView's static debugging switch, so a test can read it
 * back through enabled.
 */
package com.zalvavel.webViewWrapper;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with web contents debugging recorded, which its own shadow drops. */
@Implements(WebView.class)
public class DebuggingShadow extends ShadowWebView {
    /**
     * Null until the setter runs, so a test can tell an explicit false from no call.
     */
    static Boolean enabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) {
        enabled = on;
    }
}
