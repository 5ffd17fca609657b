/*
 * Test of the web-view client wrapper: a.a(WebView) wraps the current client, which then no longer
 * sees omid-native URLs but still gets every other one, a look-alike scheme included.
 */
package com.iab.omid.library.inmobi.webviewclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Installs the wrapper on a Robolectric WebView whose original client logs every URL it is asked
 * about, then calls the installed client directly. The log shows which URLs were passed through
 * and in what order.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {

    /**
     * The String overload of shouldOverrideUrlLoading is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Test public void omidNativeUrlsStopAtTheWrapper() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                seen.add(url);
                return false;
            }
        });
        a.a(web);
        WebViewClient client = web.getWebViewClient();
        assertTrue(client instanceof b);
        assertTrue(client.shouldOverrideUrlLoading(web, "omid-native://event?type=impression"));
        // A scheme that only starts with the same letters is not caught: the call returns the
        // inner client's false and is logged.
        assertFalse(client.shouldOverrideUrlLoading(web, "omid-nativex:foo"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertEquals(Arrays.asList("omid-nativex:foo", "https://example.com/"), seen);
    }
}
