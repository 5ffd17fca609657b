/*
 * Recognises "omid-native" URLs and passes them to j.b instead of loading them, and on Android O
 * and later wraps a WebView's client in b when the check c.a(g.b().a()).b() passes.
 */
package com.iab.omid.library.inmobi.webviewclient;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iab.omid.library.inmobi.attestation.c;
import com.iab.omid.library.inmobi.internal.g;
import com.iab.omid.library.inmobi.internal.j;

public abstract class a {

    public static boolean a(String url) {
        // The prefix test avoids parsing most URLs, but the parsed scheme must still match
        // exactly: "omid-nativex:foo" passes the prefix test yet returns false.
        if (url == null || !url.startsWith("omid-native")) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("omid-native".equals(scheme)) {
                j.b(uri);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void a(WebView webView) {
        // Wraps the current client so omid-native URLs are intercepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && c.a(g.b().a()).b()) {
            // getWebViewClient exists only from API 26, which is why the version check comes
            // first.
            WebViewClient previousWebViewClient = webView.getWebViewClient();
            webView.setWebViewClient(new b(previousWebViewClient));
        }
    }
}
