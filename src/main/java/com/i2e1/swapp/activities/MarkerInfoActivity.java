/*
 * Shows details for one listing marker received in the intent: a native MarkerInfoView header
 * above a WebView that loads the listing's detail page from the server. onCreate closes the screen
 * when no marker arrives; otherwise setupWebView, which also builds the toolbar and looks up the
 * views, must run before bindMarker, because bindMarker uses markerInfoView. The page can call
 * back into the app through JsBridge, registered under the name "Android". MarkerWebViewClient
 * sends link taps to outside apps, blanks the view on load errors and clears the placeholder
 * background once a page has finished loading.
 */
package com.i2e1.swapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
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
import com.i2e1.swapp.activities.commentsui.CommentsActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.widget.MarkerInfoView;

public class MarkerInfoActivity extends BaseActivity {
    ListingMarker marker = null;
    private WebView webView;
    private NestedScrollView scrollView;
    private MarkerInfoView markerInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_info_activity);
        // marker stays null when the intent has no extras, which the check below treats the same
        // as a missing extra.
        if(getIntent() != null && getIntent().getExtras() != null){
            marker = (ListingMarker)getIntent().getParcelableExtra("EXTRA_SELECTED_MARKER");
        }
        if (marker == null) {
            // Returning right after finish keeps setupWebView and bindMarker, which both
            // dereference marker, from running.
            finish();
            return;
        }
        setupWebView();
        bindMarker();
    }

    private void bindMarker() {
        markerInfoView.setCurrentMarker(marker);
        // The edit icon is shown and wired only for editable markers; otherwise it is removed from
        // the layout.
        if (marker.isEditable()) {
            markerInfoView.editIcon.setOnClickListener(editClickListener);
            markerInfoView.editIcon.setVisibility(View.VISIBLE);
        } else {
            markerInfoView.editIcon.setVisibility(View.GONE);
        }
        markerInfoView.show();
    }


    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (marker != null) {
                // The edit form is opened with startActivity, so no result comes back to this
                // screen.
                Intent addEditBusinessIntent = new Intent(MarkerInfoActivity.this, AddEditBusinessActivity.class);
                addEditBusinessIntent.putExtra("EXTRA_LOCATION", marker.getLocation());
                addEditBusinessIntent.putExtra("EXTRA_LISTING_ID", marker.getListingId());
                addEditBusinessIntent.putExtra("EXTRA_IS_EDITING", true);
                MarkerInfoActivity.this.startActivity(addEditBusinessIntent);
            }
        }
    };

    private void setupWebView() {
        setupToolbar();
        scrollView = (NestedScrollView) findViewById(R.id.scrollViewInfo);
        markerInfoView = (MarkerInfoView) findViewById(R.id.markerInfoView);
        markerInfoView.setOrigin("ListingDetails");
        webView = (WebView) findViewById(R.id.webView);
        // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // The colour resource set next serves as a placeholder; onPageFinished later removes it
        // and makes the view transparent.
        webView.setBackgroundColor(0x00000000);
        webView.setBackgroundResource(R.color.common_background);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new MarkerWebViewClient());

        // Exposes JsBridge's @JavascriptInterface methods to page scripts as the global object
        // Android.
        webView.addJavascriptInterface(new JsBridge(), "Android");

        StringBuilder sb = new StringBuilder();
        UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());
        // The endpoint depends on the marker type: the LOCAL_SHOP code uses one path, and every
        // other type uses the other.
        if (marker.getType() == ShopCategory.LOCAL_SHOP.getCode()) {
            sb.append(UrlUtils.host("https://www.service.example/Feeds/GetMarkerDetails"));
        } else {
            sb.append(UrlUtils.host("https://www.service.example/Feeds/MarkerData"));
        }
        // Query parameters are the user's phone number, the listing id as macid, the app uuid and
        // the screen density bucket.
        sb.append("?");
        sb.append("mobile=");
        sb.append(userPrefs.getPhoneNumber());
        sb.append("&macid=");
        sb.append(marker.getListingId());
        sb.append("&app_id=");
        sb.append(userPrefs.getUuid());
        sb.append("&screen_size=");
        sb.append(AppUtils.getScreenDensityBucket(AppController.getInstance()));

        Logger.logTagged("fatal", "Url : " + sb.toString());


        // When offline, the web section is hidden and no request is made, so only the native
        // header shows.
        if (!UrlUtils.isNetworkAvailable(AppController.getInstance())) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(sb.toString());
        }
        scrollToTop();

    }

    /**
     * Resets both the outer scroll view and the WebView to the top; any exception is printed and
     * ignored.
     */
    private void scrollToTop() {
        try {
            scrollView.scrollTo(0, 0);
            webView.scrollTo(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the listing's comments, in owner mode (replies) only when the user owns the listing.
     */
    private void showComments() {
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtra("EXTRA_SELECTED_MARKER", marker);
        intent.putExtra("EXTRA_IS_MARKER_OWNER", marker.isOwnedByCurrentUser());
        startActivity(intent);
    }

    private void openImageViewer(String urls) {
        Intent intent = new Intent(this, ScaledImageViewActivity.class);
        intent.putExtra("urls", urls);
        startActivity(intent);
    }

    /**
     * Page scripts call these methods on a WebView background thread, not on the main thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void loadImages(String urls) {
            Logger.logInfo("loading image in marker info::" + urls);
            openImageViewer(urls);
        }

        @JavascriptInterface
        public int getAppVersion() {
            return 46;
        }

        @JavascriptInterface
        public void showToast(String message) {
            AppUtils.showToast(AppController.getInstance(), message);
        }

        @JavascriptInterface
        public void showAllComments() {
            showComments();
        }
    }

    public class MarkerWebViewClient extends WebViewClient {
        // Links other than the error pages are opened in an external app
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Other links are handed to an outside app, while error-page links load in this view.
            if (!("" + request.getUrl()).contains("https://www.service.example/ErrorPages/")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                AppUtils.openExternal(MarkerInfoActivity.this, intent);
                return true;
            }
            return false;
        }

        /**
         * Older devices call this String overload instead of the request-based one, so the same
         * rule is repeated here.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("https://www.service.example/ErrorPages/")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AppUtils.openExternal(MarkerInfoActivity.this, intent);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback also fires for failed sub-resources on newer API levels, so only a
            // main-frame failure replaces the whole page with a blank one.
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.loadUrl("about:blank");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once loaded, the placeholder background is dropped so the page shows on a
            // transparent view, and the view is made visible.
            webView.setBackground(null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }

    private void setupToolbar() {
        Toolbar appbar = findViewById(R.id.toolbar);
        setSupportActionBar(appbar);
        // Uses the marker name as the title, falling back to the Wi-Fi SSID when the name is null
        // or empty.
        if (!TextUtils.isEmpty(marker.getName())) {
            getSupportActionBar().setTitle(marker.getName());
        } else {
            getSupportActionBar().setTitle(marker.getWifiSsid());
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Unlike a plain finish, this plays back any shared-element transition before the
            // screen closes.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
