package com.i2e1.swapp.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.i2e1.calredor.event.ConnectionInfo;
import com.calredor.wifi.ConnectionMonitor;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.SwapAnimationLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Public and static, so it outlives any one instance. It is set in onCreate from the intent
     * and reset to null when the URL is rejected and in onDestroy.
     */
    public static String currentUrl = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("WebViewActivity onCreate : "+currentUrl);
        // getStringExtra returns null when the extra is absent, and that ends the activity before
        // any layout is set.
        currentUrl = getIntent().getStringExtra("EXTRA_URL");
        if (currentUrl == null) {
            finish();
            return;
        }
        if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) {
            currentUrl = "http://" + currentUrl;
        }
        // The layout is inflated only for a valid URL, so the rejected branch returns before any
        // view lookups or listener registration.
        if(URLUtil.isValidUrl(currentUrl))
        {
            setContentView(R.layout.activity_captive_portal);
        }
        else {
            // Cleared so that the static field does not keep a URL that was never loaded.
            currentUrl=null;
            finish();
            return;
        }
        // Registered only after both early exits, so an activity that finishes straight away never
        // receives connection events.
        EventBus.getDefault().register(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView content debugging is on only when the app is built debuggable, and only from
            // KitKat, where this static call exists.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Login to network");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
        loadingView = (RelativeLayout) findViewById(R.id.ll_loading_view);
        connectingView = (SwapAnimationLayout) findViewById(R.id.salConnectingNetwork);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // a browser. Both URL-loading hooks only log and return the default result.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Logger.logInfo("webview shouldOverrideUrlLoading NEW");
                // WebResourceRequest.getUrl needs Lollipop, so the URL is logged only on those
                // versions.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    Logger.logInfo("Captive portal shouldOverrideUrlLoading NEW url : "+request.getUrl());
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logInfo("webview shouldOverrideUrlLoading old url : "+url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both overlays are hidden when the first page finishes and stay hidden for later
                // navigations, because nothing here shows them again.
                loadingView.setVisibility(View.GONE);
                connectingView.setVisibility(View.GONE);
                Logger.logInfo("onPageFinished : " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.logInfo("onPageStarted : "+url);
            }
        });
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // Fallback value, used if the package lookup throws.
        String versionName = "1.0";
        try {
            versionName = WebViewActivity.this.getPackageManager().getPackageInfo(WebViewActivity.this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.logInfo(webSettings.getUserAgentString()+" linq/"+versionName);
        // The version name is appended after a fixed token to the WebView's default agent, so
        // every request from the page carries the app version.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" linq/"+versionName);
        // Loaded only after all settings and the client are in place, so the first request already
        // uses the custom agent and the overlay handling.
        webView.loadUrl(currentUrl);
    }

    private RelativeLayout loadingView;
    private SwapAnimationLayout connectingView;

    @Override
    protected void onDestroy() {
        // Cleared first, so the static field no longer names a page once this activity is going
        // away.
        currentUrl = null;
        super.onDestroy();
        Logger.logInfo("WebViewActivity onDestroy");
        EventBus.getDefault().unregister(this);
        // ConnectionMonitor may have no instance, hence the check before interrupting it.
        if (ConnectionMonitor.getInstance() != null) {
            ConnectionMonitor.getInstance().interrupt();
        }
        // Runs whether the user closed the page or a connection event finished it.
        WifiClient.getInstance(AppController.getInstance()).retryAutoLogin();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history; only when there is none does the key
        // get default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onEvent(ConnectionInfo connectionInfo) {
    }

    /**
     * Delivered on the main thread, so finish() runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo connectionInfo) {
        // Any of these four statuses closes the login page; every other status leaves it open.
        if (connectionInfo.getStatus() == WifiClient.ConnectionStatus.DISCONNECTED ||
                connectionInfo.getStatus() == WifiClient.ConnectionStatus.FAILED ||
                connectionInfo.getStatus() == WifiClient.ConnectionStatus.UNKNOWN ||
                connectionInfo.getStatus() == WifiClient.ConnectionStatus.DISCONNECTING) {
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon, set as the home-as-up indicator, simply finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
