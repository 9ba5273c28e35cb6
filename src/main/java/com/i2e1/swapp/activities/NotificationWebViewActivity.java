/*
 * Shows the web page named by the "url" intent extra in a WebView, titled by the "title" extra,
 * with a close button in the toolbar. onCreate reads both extras and calls setUpWebView. That
 * method keeps the WebView hidden behind a loading indicator until
 * WebViewClientImpl.onPageFinished reveals it. Taps on links leave the app unless the target
 * contains the error-page prefix. Load failures replace the page with about:blank and show an
 * error message. Script on the page can call WebAppInterface under the name "Android" to show a
 * toast, close the screen or read a version number.
 */
package com.i2e1.swapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomProgressBarView;

public class NotificationWebViewActivity extends BaseActivity {
    /**
     * Shows the loading text first. Later it is either hidden once a page finishes or switched to
     * the error text.
     */
    private CustomProgressBarView progressBar;

    private String url;
    private String title;
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_webview);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        setUpWebView();
    }

    /**
     * Method used to setup the webview and and load the content in UI
     */
    public void setUpWebView() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A null or empty title falls back to the app name.
        if (!TextUtils.isEmpty(title))
            getSupportActionBar().setTitle(title);
        else
            getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_grey);
        progressBar = (CustomProgressBarView) findViewById(R.id.pbView);
        progressBar.showProgress(getString(R.string.label_loading));
        webView = (WebView) findViewById(R.id.webView);
        // Stays hidden until onPageFinished, so only the progress view shows while loading.
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.color.common_background);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        // File access is turned off on all three settings, even though JavaScript and the app
        // cache are on.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebViewClientImpl());
        // Page script reaches these methods as window.Android, and only the methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        Logger.logTagged("fatal", "Url : " + url);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;
        // The home button carries the close icon set in setUpWebView, so tapping it just finishes
        // the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            val = true;
        } else {
            val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears history and cache, then loads about:blank so the page stops running after the
        // screen is gone.
        if(webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Client used to override the loading of url after clicking a link inside webview
     */

    public class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Any link whose URL does not contain the error-page prefix is handed to
            // AppUtils.openExternal, and true stops the WebView loading it. For example, a link to
            // another site opens outside the app, while an error page under the prefix loads here.
            if (!("" + request.getUrl()).contains("https://www.wifi-portal.example/ErrorPages/")) {
                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                AppUtils.openExternal(NotificationWebViewActivity.this, i);
                return true;
            }
            return false;
        }


        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Same rule for older platforms that call the String form of this callback.
            if (!url.contains("https://www.wifi-portal.example/ErrorPages/")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AppUtils.openExternal(NotificationWebViewActivity.this, i);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the main page blanks the view. Failing images or subframes are
            // ignored.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                progressBar.showInfo(getString(R.string.label_loading_error));
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The older callback gives no frame information, so any error blanks the page.
            view.loadUrl("about:blank");
            progressBar.showInfo(getString(R.string.label_loading_error));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            // A second scroll to the top runs 300 ms later and checks the field first, because the
            // view may have been torn down by then.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(webView != null)
                        webView.scrollTo(0, 0);
                }
            }, 300);
            progressBar.hide();
            // The error paths load about:blank, whose finish arrives here, so the error text is
            // shown again right after hide() clears the indicator.
            if ("about:blank".equalsIgnoreCase(url))
                progressBar.showInfo(getString(R.string.label_loading_error));
            super.onPageFinished(view, url);
        }
    }

    public class WebAppInterface {

        @JavascriptInterface
        public void showToast(String toast) {
            // Uses the application context, not the activity.
            AppUtils.showToast(AppController.getInstance(), toast);
        }

        @JavascriptInterface
        public void closeWebPage() {
            Logger.logTagged("fatal", "closeWebPage called");
            NotificationWebViewActivity.this.finish();
        }

        @JavascriptInterface
        public int getAppVersion() {
            // Returns the fixed number 46 whatever build is installed.
            return 46;
        }
    }
}
