/*
 * Wraps one WebView with JavaScript and DOM storage switched on, and routes its client's callbacks
 * to a single WebInterface. Every navigation asks the interface whether to take it over. A load
 * that finishes reports onPageFinished and then onLoadStopped, and a failed load reports only
 * onLoadStopped, so a caller waiting for any end of loading can listen to onLoadStopped alone. The
 * other methods pass straight through to the WebView, and destroyView ends its use.
 */
package com.renririx.athleticsmaniagames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The game's web view. Its client hands each navigation and each finished or failed load to the
 * WebInterface.
 */
public class Web {
    public interface WebInterface {
        /**
         * True when the URL was handled and the web view does not load it.
         */
        boolean shouldOverrideUrlLoading(String url);

        void onPageFinished(String url);

        /**
         * Called when a load ends, finished or failed.
         */
        void onLoadStopped(String url);
    }

    private final WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public Web(Activity activity, final WebInterface webInterface) {
        mWebView = new WebView(activity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; true leaves the navigation
                // to the interface.
                return webInterface.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webInterface.onPageFinished(url);
                // Called after onPageFinished, so both handlers see the finished page in the same
                // order each time.
                webInterface.onLoadStopped(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webInterface.onLoadStopped(failingUrl);
            }
        });
    }

    public View getView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void goBack() {
        mWebView.goBack();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    /**
     * WebView.getUrl gives null while no page has been loaded yet.
     */
    public String getCurrentUrl() {
        return mWebView.getUrl();
    }

    public void destroyView() {
        // The view is detached from whatever layout holds it before destroy(), so no parent keeps
        // a destroyed WebView among its children.
        if (mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
    }
}
