/*
 * Hosts a web form for adding or editing a business listing inside a WebView and connects that
 * page to native screens. onCreate reads the location, listing id and edit flag from the intent
 * and closes the screen unless both location and id are present. setupWebView then configures the
 * WebView and either loads the form at once (editing) or first shows the capture dialog (adding).
 * The page calls back through JsBridge, exposed as "Android", to save listing data locally, pick a
 * location, preview or close. File uploads go through the image cropper, and its result returns
 * via onActivityResult to the pending filePathCallback. Leaving the screen first asks the page for
 * its dirty bit.
 */
package com.i2e1.swapp.activities;

import com.i2e1.swapp.util.UrlUtils;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomProgressBarView;
import com.i2e1.swapp.widget.QaptureDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEditBusinessActivity extends BaseActivity {

    /**
     * Request code for LocationSelectorActivity; its reply is only acted on when the result code
     * is 101, and the chosen coordinates are then pushed back into the page through updateLatLong.
     */
    private static final int RC_LOCATION_PICKER = 1002;
    /**
     * Request code for ProposedBusinessInformationActivity, started after the capture dialog;
     * every outcome of that activity ends in a call to loadUrl.
     */
    private static final int RC_PROPOSED_LISTINGS_PICKER = 1003;
    private CustomProgressBarView progressView;
    private WebView webView;
    /**
     * Read once from the intent; it picks the toolbar title, whether the capture dialog is shown,
     * the isEdit query parameter, and in updateListing whether an existing shared marker is
     * required.
     */
    private boolean isEditing;
    private String listingId = null;
    private LatLng location = null;
    /**
     * Pending callback for the page's file input, held from onShowFileChooser until the crop
     * result arrives. It must be answered once and then cleared, so that the WebView can open
     * another chooser.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (filePathCallback != null) {
                // Answering the older callback with null resolves it as an empty choice before it
                // is replaced, so the earlier request does not stay pending.
                filePathCallback.onReceiveValue(null);
            }

            filePathCallback = filePath;
            openImagePicker();

            // Returning true tells the WebView that this code now owns the callback; it is
            // answered later in onActivityResult.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_business);
        if (getIntent() != null) {
            location = getIntent().getParcelableExtra("EXTRA_LOCATION");
            listingId = getIntent().getStringExtra("EXTRA_LISTING_ID");
            isEditing = getIntent().getBooleanExtra("EXTRA_IS_EDITING", false);
        }

        // Both extras are required. An empty listingId string still passes this check and is
        // reported to analytics as an empty value.
        if (location != null && listingId != null) {
            AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Add/Edit");
            HashMap<String, String> params = new HashMap<>();
            // Concatenating with an empty string turns the boolean into "true" or "false".
            params.put("isEdit", "" + isEditing);
            params.put("listingId", TextUtils.isEmpty(listingId) ? "" : listingId);
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("AddEditBusinessOpen", "AddEditBusinessOpen", params);
            setupWebView();
        } else {
            AppUtils.showToast(this, "Please select location before adding location");
            finish();
        }
    }

    /**
     * Sets up the toolbar and WebView, then chooses how the first page is loaded. The WebView
     * stays hidden behind the progress view until ListingWebViewClient.onPageFinished shows it.
     */
    public void setupWebView() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(isEditing ? R.string.label_edit_business : R.string.label_add_business);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_grey);

        progressView = (CustomProgressBarView) findViewById(R.id.pbView);
        progressView.showProgress(getString(R.string.label_loading_business));

        webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(0x00000000);
        webView.setBackgroundResource(R.color.common_background);
        final WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled because the page calls JsBridge, and this class drives the
        // page with evaluateJavascript and javascript: URLs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webSettings.setAllowFileAccess(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.setWebViewClient(new ListingWebViewClient());
        webView.setWebChromeClient(chromeClient);

        // The name "Android" must match the scripts in confirmLeave, which call
        // Android.onGetDirtyBitCalled.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        // A new listing starts with the capture dialog, whose dismissal decides which URL loads;
        // an edit loads the plain form immediately.
        if (!isEditing) {
            showQaptureDialog();
        } else {
            loadUrl(null);
        }

    }

    /**
     * With a searchId, the SmartListing endpoint is used and the id is appended, URL-encoded, as the
     * url parameter, followed by '&'. Without one, the Index endpoint is used, followed by '?'.
     * Both then get the same parameters, e.g.
     * "mobile=...&app_id=...&lat=12.5&lng=77.1&listingId=...&isEdit=false".
     */
    private void loadUrl(String searchId) {
        StringBuilder url = new StringBuilder();
        if (null != searchId) {
            url.append(UrlUtils.host("https://www.listings.example/Listing/SmartListing"));
            url.append("?url="+Uri.encode(searchId));
            url.append("&");
        } else {
            url.append(UrlUtils.host("https://www.listings.example/Listing/Index"));
            url.append("?");
        }
        url.append("mobile=").append(appSettings.getPhoneNumber());
        url.append("&app_id=").append(appSettings.getUuid());
        // location is non-null here, because onCreate only reaches setupWebView when the extra was
        // present.
        url.append("&lat=").append(location.latitude);
        url.append("&lng=").append(location.longitude);
        url.append("&listingId=").append(listingId);
        url.append("&isEdit=").append(isEditing);
        Logger.logTagged("fatal", "Url : " + url);
        webView.loadUrl(url.toString());
    }

    /**
     * The dismiss listener has three outcomes. Captured opens the proposed-listings picker, manual
     * loads the plain form, and any other dismissal closes the activity. Analytics are only sent
     * for the first two.
     */
    private void showQaptureDialog() {
        final QaptureDialog qaptureDialog = new QaptureDialog(this);
        // Removing default title view
        qaptureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qaptureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                HashMap<String, String> params = null;
                if (qaptureDialog.captured) {
                    params = new HashMap<>();
                    params.put("isQaptur", "true");
                    Intent intent = new Intent(AddEditBusinessActivity.this, ProposedBusinessInformationActivity.class);
                    startActivityForResult(intent, RC_PROPOSED_LISTINGS_PICKER);
                } else if (qaptureDialog.manual) {
                    params = new HashMap<>();
                    params.put("isQaptur", "false");
                    loadUrl(null);
                } else {
                    finish();
                }
                if (params != null) {
                    AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("QapturDialogOptionClick", "QapturDialogOptionClick", params);
                }
            }
        });
        qaptureDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; confirmLeave first asks the page whether there are
        // unsaved changes.
        confirmLeave();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmLeave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 203: crop activity request, 204: crop activity error result
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The cropped image Uri goes to the page as a one-element array. Clearing the
                // field afterwards lets the next chooser start without a stale callback.
                Uri resultUri = result.getUri();
                filePathCallback.onReceiveValue(new Uri[]{resultUri});
                filePathCallback = null;
            } else if (resultCode == 204) {
                Exception error = result.getError();
                error.printStackTrace();
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            } else {
                // Any other result, such as the user backing out of the cropper, answers null so
                // that the page's file input resets.
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } else if (requestCode == RC_LOCATION_PICKER && resultCode == 101) {
            LatLng location = data.getParcelableExtra("location");
            String jsFunction = "updateLatLong(" + location.latitude + "," + location.longitude + ")";
            // evaluateJavascript exists from KitKat on. Older versions fall back to loading a
            // javascript: URL, which returns no value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(jsFunction, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        handleResult((String) o);
                    }

                    public void handleResult(String str) {
                        Logger.logInfo("onReceiveValue : " + str);
                    }
                });
            } else {
                webView.loadUrl("javascript:" + jsFunction);
            }
        } else if (requestCode == RC_PROPOSED_LISTINGS_PICKER) {
            // A returned imageURL becomes the searchId, which selects the SmartListing endpoint; a
            // cancel or missing data falls back to the plain form.
            if (resultCode == RESULT_OK && data != null) {
                String url = data.getStringExtra("imageURL");
                loadUrl(url);
            } else {
                loadUrl(null);
            }
        }
    }

    private void openImagePicker() {
        // The result of the cropper arrives in onActivityResult under request code 203, where the
        // pending filePathCallback is answered.
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).setAllowRotation(true).setAllowFlipping(false).setAutoZoomEnabled(true).setAspectRatio(480, 480).setRequestedSize(480, 480).setBorderLineColor(AppUtils.getColor(null, R.color.colorPrimary)).start(this);
    }

    /**
     * Deletes files whose names start with "capture_" from the app's external pictures directory.
     * If that directory is unavailable, the loop runs over an empty array and nothing happens. It
     * is called from onDestroy.
     */
    private void deleteCapturedFiles() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = new File[0];
        if (null != dir) {
            files = dir.listFiles();
        }
        for (File file : files) {
            String filename = file.getName();
            if (filename.startsWith("capture_")) {
                file.delete();
            }
        }
    }

    /**
     * The script reports back through Android.onGetDirtyBitCalled, passing getDirtyBit() or false
     * if the page defines no such function; JsBridge then either finishes or shows the cancel
     * dialog. The evaluateJavascript return value is ignored because the answer comes through the
     * bridge. If setupWebView never ran, webView is null and the activity simply finishes.
     */
    private void confirmLeave() {
        if (webView != null) {
            String jsFunction = "if(typeof getDirtyBit == \"function\") {Android.onGetDirtyBitCalled(getDirtyBit())} else {Android.onGetDirtyBitCalled(false)}";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(jsFunction, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        handleResult((String) o);
                    }

                    public void handleResult(String str) {
                    }
                });
            } else {
                webView.loadUrl("javascript:" + jsFunction);
            }
        } else {
            finish();
        }
    }

    /**
     * finishOnLeave is true when this is reached from the dirty-bit check, where "leave" closes
     * the activity. It is false when the page asked for the popup through showPopup; there, both
     * buttons instead call confirmNavigation or confirmCancel inside the page.
     */
    private void showCancelDialog(final boolean finishOnLeave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle4);
        View view = getLayoutInflater().inflate(R.layout.dialog_cancel_listing, null);
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.btnLeavePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finishOnLeave) {
                    finish();
                } else {
                    if (webView != null) {
                        // Posting to the WebView runs the script on its thread after the current
                        // click has been handled.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    webView.evaluateJavascript("confirmNavigation()", new ValueCallback() {
                                        @Override
                                        public void onReceiveValue(Object o) {
                                            handleResult((String) o);
                                        }

                                        public void handleResult(String str) {
                                        }
                                    });
                                } else {
                                    webView.loadUrl("javascript:" + "confirmNavigation()");
                                }
                            }
                        });
                    }
                }
            }
        });

        view.findViewById(R.id.btnStayOnPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When staying after the dirty-bit prompt, nothing else is needed; only a popup
                // the page asked for is answered with confirmCancel.
                if (!finishOnLeave) {
                    if (webView != null) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    webView.evaluateJavascript("confirmCancel()", new ValueCallback() {
                                        @Override
                                        public void onReceiveValue(Object o) {
                                            handleResult((String) o);
                                        }

                                        public void handleResult(String str) {
                                        }
                                    });
                                } else {
                                    webView.loadUrl("javascript:" + "confirmCancel()");
                                }
                            }
                        });
                    }
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
        }
        // On showing dialog override width of dialog
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Captured image files are removed whenever the activity is destroyed, whether or not they
        // were uploaded.
        deleteCapturedFiles();
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            // After history and cache are cleared, the WebView is left on an empty page.
            webView.loadUrl("about:blank");
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void updateListing(String jsonResponse) {
            try {
                Logger.logTagged("fatal", "Update called with json : " + jsonResponse);
                JSONObject json = new JSONObject(jsonResponse);
                // JSON without wifi_mac_address is ignored entirely; the MAC is the key for both
                // local lookups.
                if (json.has("wifi_mac_address")) {
                    String macAddress = json.getString("wifi_mac_address");
                    Place place = LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarker(macAddress);
                    // The result is true when adding, or when editing and a shared marker exists
                    // for this MAC. In that case the place is built from the JSON if missing,
                    // updated, and saved to both the shared-marker and marker stores. When editing
                    // with no shared marker, only an existing plain marker is updated.
                    boolean result = isEditing && (place == null ? false : true) || !isEditing;
                    if (result) {
                        if (place == null) {
                            place = new Place(json);
                        }
                        place.updateFromJson2(json);
                        place.setActive(true);
                        LocalDatabaseUtils.getInstance(AppController.getInstance()).insertSharedMarker(place);
                        LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarker(place);
                    } else {
                        ListingMarker marker = LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarker(macAddress);
                        if (marker != null) {
                            marker.updateFromJson(json);
                            marker.setActive(true);
                            LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarker(marker);
                        }
                    }
                }
            } catch (JSONException ja) {
                // Malformed JSON is only printed; the page gets no error back.
                ja.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showPreview(String listingId) {
            Logger.logTagged("fatal", "showPreview called for listingId : " + listingId);
            ListingMarker place = LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarker(listingId);
            if (place == null) place = LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarker(listingId);
            // The preview shows the listing's place, or the form's location for a listing stored in
            // neither table; the form stays open, and the listing goes to the caller when it closes.
            Intent preview = new Intent(AddEditBusinessActivity.this, BusinessPreviewActivity.class);
            preview.putExtra("EXTRA_LOCATION", place != null ? place.getLocation() : location);
            startActivity(preview);
            if (place == null) return;
            Intent intent = new Intent();
            String query = TextUtils.isEmpty(place.getName()) ? place.getWifiSsid() : place.getName();
            ArrayList<ListingMarker> list = new ArrayList<>();
            list.add(place);
            intent.putExtra("extra_query", query);
            intent.putExtra("extra_type", "search_results");
            intent.putExtra("extra_position", 0);
            intent.putParcelableArrayListExtra("extra_list", list);
            setResult(RESULT_OK, intent);
        }

        @JavascriptInterface
        public void requestLatLong(String listingId, String lat, String lng) {
            Logger.logTagged("fatal", "requestLatLong called for listingId : " + listingId + " lat : " + lat + " lng : " + lng);
            // The page sends coordinates as strings. They are parsed and passed to the picker as
            // its starting location, and its answer arrives in onActivityResult.
            double latValue = Double.parseDouble(lat);
            double lngValue = Double.parseDouble(lng);
            Intent intent = new Intent(AddEditBusinessActivity.this, LocationSelectorActivity.class);
            intent.putExtra("extra_location", new LatLng(latValue, lngValue));
            startActivityForResult(intent, RC_LOCATION_PICKER);
        }

        @JavascriptInterface
        public void closeWebPage() {
            Logger.logTagged("fatal", "closeWebPage called");
            finish();
        }

        @JavascriptInterface
        public int getAppVersion() {
            // Returns a fixed number to the page.
            return 46;
        }

        @JavascriptInterface
        public void showToast(String message) {
            AppUtils.showToast(AppController.getInstance(), message);
        }

        // The bridge's calls arrive on the WebView's JavaBridge thread; the dialog is built on the main thread
        @JavascriptInterface
        public void showPopup() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCancelDialog(false);
                }
            });
        }

        @JavascriptInterface
        public void onGetDirtyBitCalled(boolean dirtyBit) {
            if (dirtyBit) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCancelDialog(true);
                    }
                });
            } else {
                finish();
            }

        }

    }

    /**
     * Both onReceivedError overloads, the request-based one for newer API levels (for the main
     * frame only) and the deprecated one for older devices, replace the page with about:blank and
     * show an error.
     * onPageFinished reveals the WebView and hides the progress view.
     */
    public class ListingWebViewClient extends WebViewClient {

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Loading about:blank triggers onPageFinished with that URL, which shows the error
            // message again after hiding the progress view.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                progressView.showInfo(getString(R.string.label_loading_error));
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.loadUrl("about:blank");
            progressView.showInfo(getString(R.string.label_loading_error));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            // A second scroll to the top runs 300 ms after the first one.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);
            progressView.hide();
            // Only the blank page loaded by onReceivedError matches here, so a failed load ends
            // showing the error text instead of an empty screen.
            if ("about:blank".equalsIgnoreCase(url)) {
                progressView.showInfo(getString(R.string.label_loading_error));
            }
            super.onPageFinished(view, url);
        }

    }
}
