/*
 * WebViewClient decorator installed by a.a(WebView): every callback goes unchanged to the wrapped
 * client a_3, except the two shouldOverrideUrlLoading overloads, which first offer the URL to
 * a.a(String). When that reports an omid-native message, they return true, so the WebView skips
 * loading it and the wrapped client never sees it. All other return values come straight from the
 * wrapped client, so page behaviour stays as the app configured it.
 */
package com.iab.omid.library.inmobi.webviewclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class b extends WebViewClient {
    /**
     * The client that was on the WebView before wrapping; it receives every callback this class
     * does not consume. It is set once and never replaced.
     */
    private final WebViewClient a_3;

    /**
     * Every override calls a_3 without a null check, so the argument must be a usable client for
     * the whole life of the wrapper.
     */
    public b(WebViewClient webViewClient) {
        this.a_3 = webViewClient;
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String str, boolean z) {
        this.a_3.doUpdateVisitedHistory(webView, str, z);
    }

    @Override
    public void onFormResubmission(WebView webView, Message message, Message message2) {
        this.a_3.onFormResubmission(webView, message, message2);
    }

    @Override
    public void onLoadResource(WebView webView, String str) {
        this.a_3.onLoadResource(webView, str);
    }

    @Override
    public void onPageCommitVisible(WebView webView, String str) {
        this.a_3.onPageCommitVisible(webView, str);
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        this.a_3.onPageFinished(webView, str);
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        this.a_3.onPageStarted(webView, str, bitmap);
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        this.a_3.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public void onReceivedError(WebView webView, int i, String str, String str2) {
        this.a_3.onReceivedError(webView, i, str, str2);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String str, String str2) {
        this.a_3.onReceivedHttpAuthRequest(webView, httpAuthHandler, str, str2);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        this.a_3.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String str, String str2, String str3) {
        this.a_3.onReceivedLoginRequest(webView, str, str2, str3);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // SSL errors are decided entirely by the wrapped client and its handler; the wrapper adds
        // no handling of its own here.
        this.a_3.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    /**
     * The boolean tells the WebView whether the crash was handled, so it must come from the
     * wrapped client unchanged.
     */
    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        return this.a_3.onRenderProcessGone(webView, renderProcessGoneDetail);
    }

    @Override
    public void onSafeBrowsingHit(WebView webView, WebResourceRequest webResourceRequest, int i, SafeBrowsingResponse safeBrowsingResponse) {
        this.a_3.onSafeBrowsingHit(webView, webResourceRequest, i, safeBrowsingResponse);
    }

    @Override
    public void onScaleChanged(WebView webView, float f, float f2) {
        this.a_3.onScaleChanged(webView, f, f2);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        this.a_3.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning the wrapped client's response, or its null, keeps resource loading exactly as
        // it was before wrapping.
        return this.a_3.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        return this.a_3.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Only the request URL's string form is checked; a match is consumed here after being
        // passed to j.b.
        if (a.a(webResourceRequest.getUrl().toString())) {
            return true;
        }
        return this.a_3.shouldOverrideUrlLoading(webView, webResourceRequest);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        this.a_3.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    /**
     * Older String-based overload, forwarded the same way as the request-based one.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        return this.a_3.shouldInterceptRequest(webView, str);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // The same interception covers the legacy String overload, since the WebView may call
        // either form.
        if (a.a(str)) {
            return true;
        }
        return this.a_3.shouldOverrideUrlLoading(webView, str);
    }
}
