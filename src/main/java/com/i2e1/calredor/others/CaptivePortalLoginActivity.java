/*
 * Runs a captive-portal sign-in inside a WebView. It loads a probe page first. When a later page
 * finishes loading, it records that page's HTML, looks up a portal entry by the page title and, on
 * a match, injects the entry's script and calls its autoLogin function with the user's stored
 * details. The page answers through the "Android" bridge object, and status codes pass through a
 * Handler to the main thread, where the automation overlay switches to success or failure. An SMS
 * receiver, registered only while automation runs, pulls a numeric code from a matching message
 * and hands it to the page's submitOtp function. A countdown timer steps the progress text
 * meanwhile, a main-thread ConnectionInfo event closes the screen, and onDestroy passes the
 * collected page log to a background thread.
 */
package com.i2e1.calredor.others;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.ConnectionMonitor;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.widget.SwapAnimationLayout;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several parties read and write the fields below: the WebViewClient callbacks, the JsBridge, the
 * SmsReceiver and the ConnectTimer. Bridge calls that change the UI go through the handler rather
 * than touching views directly.
 */
public class CaptivePortalLoginActivity extends AppCompatActivity {

    private WebView webView;
    private TextView urlView;
    private ProgressBar progressBar;
    public static boolean active = false;
    private RelativeLayout loadingLayout;
    /**
     * Stays null until the first finished page that is not the probe URL. Bridge load and unload
     * reports that arrive before then are dropped.
     */
    private PageLog pageLog;
    private RelativeLayout automationLayout;
    private View automatingView;
    private View successView;
    private View failView;
    /**
     * Set just before autoLogin is called, so later page loads in the same activity don't call it
     * again. After that, the no-match branch in onPageFinished can no longer hide the overlay.
     */
    public boolean autoLoginDone = false;
    /**
     * Looked up only while it is still null and the overlay is visible. Once set, it also gates
     * SMS handling and supplies the OTP key and digit count.
     */
    private CaptivePortalRegistry.CaptivePortalDetails captiveDetails;
    /**
     * String.format template with one %s. The script writes that value into each tel or number
     * input whose value is empty or contains no '+', then returns the total input count as text.
     */
    final String scriptTemplate = "(function(){\n" +
            "var inputList = document.getElementsByTagName(\"input\");\n" +
            "for(var i = 0; i < inputList.length; i++){\n" +
            "if ((inputList[i].type == 'tel' || inputList[i].type == 'number') &&  (inputList[i].value.length == 0 || !inputList[i].value.includes('+'))){\n" +
            "inputList[i].value = '%s';\n" +
            "console.log('set contact number');\n" +
            "console.log('placeholder:::'+inputList[i].placeholder);\n" +
            "}\n" +
            "}\n" +
            "return 'input items=='+ inputList.length;\n" +
            "})();";

    /**
     * Built on the main thread along with the activity, so messages sent from JsBridge are handled
     * on the main thread. A message with what 1 carries the page's status code in arg1.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showAutomationResult(msg.arg1);
                    break;
            }
            return false;
        }
    });

    /**
     * Only RECEIVE_SMS is checked. Both registering the receiver and the bridge's
     * isSmsPermissionGranted depend on it.
     */
    private static String[] smsPermissions = new String[]{Manifest.permission.RECEIVE_SMS};
    private SmsReceiver smsReceiver;
    private Toolbar toolbar;
    private SwapAnimationLayout connectingAnimation;
    private TextView statusText;
    /**
     * Non-null from onCreate until the countdown ends or the activity is destroyed. The null check
     * in onCreate keeps a second timer from starting.
     */
    private ConnectTimer connectTimer;
    /**
     * Step index for ConnectTimer.onTick. It is reset to 0 before each new timer and picks the
     * status text and progress value.
     */
    int tickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_through_web_view);
        // Registers with EventBus before any page loads, so a ConnectionInfo event can close the
        // screen at any point. This is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        // Cancels a previously posted notification by its id. Any failure from the notification
        // service is ignored so the screen still opens.
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(121);
        } catch (Exception ignored) {
        }

        webView = (WebView) findViewById(R.id.webview);
        urlView = (TextView) findViewById(R.id.tv_url);
        statusText = (TextView) findViewById(R.id.tvConnectingStatus);
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_loading_view);
        connectingAnimation = (SwapAnimationLayout) findViewById(R.id.salConnectingNetwork);
        automationLayout = (RelativeLayout) findViewById(R.id.rlUIAutomation);
        // The overlay starts visible, and automation runs only while it stays visible. Hiding it
        // through a manual button or the no-match branch turns automation off for later pages.
        automationLayout.setVisibility(View.VISIBLE);
        automatingView = findViewById(R.id.rlAutomating);
        successView = findViewById(R.id.rlAutomationSuccess);
        failView = findViewById(R.id.rlAutomationFail);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        // MULTIPLY tints the spinner's indeterminate drawable with the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getColorCompat(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);


        // Button on the failure view: it hides the overlay, stops the timer and asks the page to
        // run its doCancel function, ignoring the result. evaluateJavascript needs API 19, so
        // older devices only hide the overlay.
        findViewById(R.id.btnConnectManuallyOnFail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automationLayout.setVisibility(View.GONE);
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("doCancel()",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });
                }
            }
        });
        // Same steps as the failure button. This one is revealed by the fourth timer tick.
        findViewById(R.id.btnConnectManually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automationLayout.setVisibility(View.GONE);
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("doCancel()",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });
                }

            }
        });

        // WebView remote debugging is switched on only when the installed app carries the
        // debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // onPageFinished compares against this same UrlUtils.host result. When the probe finishes,
        // the loading view stays up and page logging and automation are skipped.
        webView.loadUrl(UrlUtils.host("http://captive.apple.com/"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network, so portal pages are not served from an
        // earlier cached response.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        /**
         * WebViewClient enables you to handle various notifications/requests.
         */
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // For the probe URL, this only hides the connecting animation. For any other URL, it
            // hides the loading view, creates the page log on the first such page and injects the
            // HTML-reporting script. Then, while the overlay is visible and no portal is matched
            // yet, it tries a portal lookup.
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (!url.equalsIgnoreCase(UrlUtils.host("http://captive.apple.com/"))) {
                    loadingLayout.setVisibility(View.GONE);
                }
                connectingAnimation.setVisibility(View.GONE);
                Logger.logTagged("Captive", "url : " + url);
                // The log takes the current SSID and the value from getMacId. The second value is
                // stored in the field named password.
                if (pageLog == null && !url.equalsIgnoreCase(UrlUtils.host("http://captive.apple.com/"))) {
                    pageLog = new PageLog(WifiClient.getInstance(CaptivePortalLoginActivity.this).getSsid(), WifiClient.getInstance(CaptivePortalLoginActivity.this).getMacId());
                }
                if (pageLog != null && !url.equalsIgnoreCase(UrlUtils.host("http://captive.apple.com/")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Page load/unload tracking
                    Logger.logTagged("captive", "page title : " + webView.getTitle());
                    // JSONObject.quote turns the URL into a valid JavaScript string literal,
                    // escaping quotes and backslashes. The script sends the current outer HTML to
                    // onPageLoad at once and sets window.onunload to send the HTML again on
                    // leaving, which ends up in PageLog.setLastPageUnloadHtml.
                    webView.evaluateJavascript("(function() {" +
                                    "window.onunload = function(){Android.onPageUnload(" + JSONObject.quote(url) + ", document.getElementsByTagName('html')[0].innerHTML);};" +
                                    "Android.onPageLoad(" + JSONObject.quote(url) + ", document.getElementsByTagName('html')[0].innerHTML);" +
                                    "})();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Logger.logTagged("Captive", "onReceiveValue url : " + url + ",    value : " + s);
                                }
                            });

                    // Page automation
                    if (captiveDetails == null && automationLayout != null && automationLayout.getVisibility() == View.VISIBLE) {
                        // Keyed by the title of the page that just finished. A null result, or an
                        // entry that fails the checks below, sends control to the else branch.
                        captiveDetails = CaptivePortalRegistry.getInstance(CaptivePortalLoginActivity.this).getPortal(webView.getTitle());

                        Logger.logTagged("captive", "captiveDetails : " + captiveDetails);
                        if (captiveDetails != null && captiveDetails.getJavaScript() != null && !captiveDetails.getJavaScript().isEmpty()
                                && url.contains(captiveDetails.getUrl())) {
                            if (!autoLoginDone) {
                                // The portal script is evaluated first. Its callback then
                                // registers the SMS receiver and calls autoLogin, so autoLogin
                                // runs only after the script has been evaluated.
                                webView.evaluateJavascript(captiveDetails.getJavaScript(), new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        // Carries the stored phone number, MAC address, email and
                                        // gender. A JSONException is only printed, and whatever
                                        // was already put is still sent.
                                        JSONObject parameters = new JSONObject();
                                        try {
                                            parameters.put("mobile", PreferenceStore.getInstance(CaptivePortalLoginActivity.this).getUserPhoneNumber());
                                            parameters.put("mac", WifiServiceManager.getMacAddress(CaptivePortalLoginActivity.this, false));
                                            parameters.put("email", PreferenceStore.getInstance(CaptivePortalLoginActivity.this).getUserEmail());
                                            parameters.put("gender", PreferenceStore.getInstance(CaptivePortalLoginActivity.this).getGender());
                                            parameters.put("gender", PreferenceStore.getInstance(CaptivePortalLoginActivity.this).getGender());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Logger.logTagged("captive", "PermissionUtils.hasPermissions(CaptivePortalLoginActivity.this, requiredPermissions) : " + PermissionUtils.hasPermissions(CaptivePortalLoginActivity.this, smsPermissions));
                                            Logger.logTagged("captive", "mSMSReceiver : " + smsReceiver);
                                            // Registers only when RECEIVE_SMS is granted and no
                                            // receiver exists yet. If not granted, smsReceiver
                                            // stays null and the bridge tells the page that SMS
                                            // codes won't arrive automatically.
                                            if (PermissionUtils.hasPermissions(CaptivePortalLoginActivity.this, smsPermissions) && smsReceiver == null) {
                                                Logger.logTagged("captive", "registering sms receiver");
                                                smsReceiver = new SmsReceiver();
                                                registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                                            } else {
                                                Logger.logTagged("captive", "registering sms receiver failed");
                                            }
                                            // Checked again here because another page may finish
                                            // before this callback runs. Setting the flag before
                                            // the call means only one autoLogin is issued.
                                            if (!autoLoginDone) {
                                                autoLoginDone = true;
                                                // parameters.toString() is a JSON object literal and
                                                // so a valid JavaScript argument, for example
                                                // autoLogin({"mobile":"98...","mac":"aa:bb:..."}).
                                                webView.evaluateJavascript("autoLogin(" + parameters.toString() + ")", new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(String s) {
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // No usable portal entry was found. The overlay is hidden unless
                            // automation already started, and because it is now hidden, later
                            // pages skip the lookup entirely.
                            if (!autoLoginDone) {
                                Logger.logTagged("captive", "setVisibility from else of captivePortalDetails");
                                automationLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        webSettings.setBuiltInZoomControls(false);


        // Falls back to "1.0" if the package lookup fails.
        String versionName = "1.0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.logInfo(webSettings.getUserAgentString() + " linq/" + versionName);
        // Servers receive the default agent plus a suffix ending in the version name, for example
        // "... linq/2.3".
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " linq/" + versionName);

        // Exposes JsBridge under the name "Android", which the injected scripts call, for example
        // Android.onPageLoad.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        setupToolbar();
        // Starts the progress countdown at tick 0 as soon as the screen is built.
        if (connectTimer == null) {
            tickCount = 0;
            connectTimer = new ConnectTimer();
            connectTimer.start();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through WebView history first. Only when there is no history left does the
        // default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.captive_portal_login));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Runs on the main thread through the handler. A result of 1 means success and any other value
     * means failure. SMS listening and the timer stop in both cases.
     */
    @SuppressLint("WrongConstant")
    private void showAutomationResult(int result) {

        // The field is not cleared here. If the receiver was already removed, the exception is
        // swallowed.
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception ignored) {
            }
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        Logger.logTagged("captive", "rlUIAutomation.getVisibility()" + automationLayout.getVisibility());
        // The result is shown only while the overlay is still visible. If the user already
        // switched to manual, only the cleanup above takes effect.
        if (automationLayout.getVisibility() == View.VISIBLE) {
            Logger.logTagged("captive", "setting rlAutomating visibility gone : " + result);
            try {
                if (automatingView != null) {
                    automatingView.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
            Logger.logTagged("captive", "after setting rlAutomating visibility gone : " + result);
            if (result == 1) {
                Logger.logTagged("captive", "rlAutomationSuccess.set visible");
                successView.setVisibility(View.VISIBLE);
                failView.setVisibility(View.GONE);
                // The success view stays up for 3000 ms before the overlay hides. The Handler is
                // created here on the main thread, so the Runnable also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        automationLayout.setVisibility(View.GONE);
                    }
                }, 3000);

                // After a successful login, any running ConnectionMonitor is interrupted.
                if (ConnectionMonitor.getInstance() != null) {
                    ConnectionMonitor.getInstance().interrupt();
                }
            } else {
                Logger.logTagged("captive", "rlAutomationFail.set visible");
                failView.setVisibility(View.VISIBLE);
                successView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses what onCreate set up: timer, SMS receiver, connection monitor and EventBus
     * subscription.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception ignored) {
            }
        }
        if (ConnectionMonitor.getInstance() != null) {
            ConnectionMonitor.getInstance().interrupt();
        }
        EventBus.getDefault().unregister(this);
        // The log is saved only if at least one page was recorded. The application context is
        // passed because this activity is being torn down.
        if (pageLog != null && pageLog.pages != null && !pageLog.pages.isEmpty()) {
            new CaptiveStoreThread(getApplicationContext(), pageLog).start();
        }
    }

    /**
     * Home closes the screen, and the action_share item reloads the current page. Other items go
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_share) {
            webView.reload();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_captive_login, menu);
        return true;
    }

    @Subscribe
    public void onEvent(final ConnectionInfo connectionInfo) {
    }


    /**
     * Any posted ConnectionInfo closes the login screen. ThreadMode.MAIN makes finish run on the
     * main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ConnectionInfo connectionInfo) {
        finish();
    }


    /**
     * Resources.getColor(int, Theme) exists from API 23. Older devices use the single-argument
     * form.
     */
    public int getColorCompat(int id) {
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = getResources().getColor(id, getTheme());
        } else {
            color = getResources().getColor(id);
        }
        return color;
    }

    /**
     * Ordered record of the portal pages seen during this session. Each entry keeps the HTML
     * captured at load and, if reported, at unload.
     */
    public static class PageLog {
        private String ssid;
        private String password;
        private ArrayList<PageEntry> pages;

        public PageLog(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
            this.pages = new ArrayList<>();
        }

        public String getSsid() {
            return ssid;
        }

        public String getPassword() {
            return password;
        }

        /**
         * A null URL is dropped. A null html value is kept as is.
         */
        private void addPage(String url, String html) {
            if (url != null) {
                PageEntry pageEntry = new PageEntry();
                pageEntry.url = url;
                pageEntry.html = html;
                pages.add(pageEntry);
            }
        }

        /**
         * Unload HTML is attached only to the newest entry, and only if its URL matches exactly.
         * For example, after pages A then B, an unload report for A is ignored.
         */
        private void setLastPageUnloadHtml(String url, String html) {
            if (pages.size() > 0 && pages.get(pages.size() - 1).url.equals(url)) {
                pages.get(pages.size() - 1).unloadHtml = html;
            }
        }

        /**
         * Returns the list itself, so callers see later additions.
         */
        public ArrayList<PageEntry> getPages() {
            return pages;
        }

        public class PageEntry {
            private String url;
            private String html;
            private String unloadHtml;

            public String getUrl() {
                return url;
            }

            public String getHtml() {
                return html;
            }

            public String getUnloadHtml() {
                return unloadHtml;
            }
        }
    }

    /**
     * Page scripts call these methods from WebView's own JavaScript thread, not the main thread.
     * That is why status updates are posted to the handler.
     */
    class JsBridge {

        @JavascriptInterface
        public void onPageLoad(String url, String html) {
            Logger.logTagged("Captive", "onPageLoad : " + url);
            if (pageLog != null) {
                pageLog.addPage(url, html);
            }
        }

        @JavascriptInterface
        public void onPageUnload(String url, String html) {
            Logger.logTagged("Captive", "onPageunload : " + url);
            if (pageLog != null) {
                pageLog.setLastPageUnloadHtml(url, html);
            }
        }

        /**
         * Both overloads post the same message with what 1 and the code in arg1. The text in the
         * second overload is only logged.
         */
        @JavascriptInterface
        public void onUpdateProcessStatus(int statusCode) {
            Logger.logTagged("captive", "onUpdateProcessStatus : " + statusCode);
            Message message = new Message();
            message.what = 1;
            message.arg1 = statusCode;
            handler.sendMessage(message);

        }

        @JavascriptInterface
        public void onUpdateProcessStatus(int statusCode, String msg) {
            Logger.logTagged("captive", "onUpdateProcessStatus : " + statusCode + ",   " + msg);
            Message message = new Message();
            message.what = 1;
            message.arg1 = statusCode;
            handler.sendMessage(message);
        }

        /**
         * True only when the permission is granted and the receiver is actually registered. This
         * tells the page whether a code will be filled in automatically.
         */
        @JavascriptInterface
        public boolean isSmsPermissionGranted() {
            return PermissionUtils.hasPermissions(CaptivePortalLoginActivity.this, smsPermissions) && smsReceiver != null;
        }

        /**
         * Returns a fixed integer. It is separate from the package versionName added to the user
         * agent.
         */
        @JavascriptInterface
        public int getAppVersion(){
            return 46;
        }

        @JavascriptInterface
        public void showToast(String msg){
            AppUtils.showToast(AppController.getInstance(),msg);
        }
    }

    /**
     * Acts only while the overlay is visible and a portal entry is matched. It reads the first
     * message in the broadcast, and if the text contains the entry's key, the first run of the
     * configured number of digits is sent to the page's submitOtp function.
     */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logTagged("captive", "OTP recived ");
            Logger.logTagged("captive", "");
            if (CaptivePortalLoginActivity.this != null && CaptivePortalLoginActivity.this.automationLayout != null
                    && CaptivePortalLoginActivity.this.automationLayout.getVisibility() == View.VISIBLE
                    && captiveDetails != null) {
                // The action is checked against the same string used in the IntentFilter at
                // registration.
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                    SmsMessage sms = null;
                    // On API 19 and later, the Telephony helper decodes the messages. Older
                    // devices read the raw "pdus" extra and decode only the first PDU.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                        if (messages != null && messages.length > 0) {
                            sms = messages[0];
                        }
                    } else {
                        Bundle myBundle = intent.getExtras();
                        if (myBundle != null) {
                            Object[] pdus = (Object[]) myBundle.get("pdus");
                            sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
                        }
                    }
                    Logger.logTagged("captive", "OTP sms " + sms);
                    if (sms != null) {
                        String msgText = sms.getDisplayMessageBody();
                        // Falls back to the raw body when the display body is null or empty.
                        if (msgText == null || msgText.isEmpty()) {
                            msgText = sms.getMessageBody();
                        }
                        // Texts shorter than 4 characters are ignored. Any exception in the
                        // matching below is swallowed, leaving the receiver registered.
                        if (msgText != null && msgText.length() >= 4) {
                            try {
                                if (msgText.contains(captiveDetails.getKey())) {
                                    // With an OTP length of 6, the pattern (\d{6}) on "Code 482913
                                    // for wifi" yields 482913. On a longer run such as 1234567, it
                                    // yields the first six digits, 123456.
                                    Pattern p = Pattern.compile("(\\d{" + captiveDetails.getOtpLength() + "})");
                                    Matcher m = p.matcher(msgText);
                                    if (m.find()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Logger.logTagged("captive", "OTP : " + m.group(0));
                                            // The match holds digits only, so wrapping it in
                                            // single quotes forms a valid JavaScript string
                                            // argument.
                                            webView.evaluateJavascript("submitOtp('" + m.group(0) + "')", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {
                                                }
                                            });
                                        }
                                        // Stops listening after the first code is submitted, so
                                        // later messages are not processed. Clearing the field
                                        // makes isSmsPermissionGranted report false.
                                        if (smsReceiver != null) {
                                            unregisterReceiver(smsReceiver);
                                            smsReceiver = null;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts down 20 s with a 5 s interval. CountDownTimer ticks at the start and then about every
     * 5 s, so tickCount normally runs from 0 to 3 before onFinish.
     */
    private class ConnectTimer extends CountDownTimer {

        public ConnectTimer() {
            super(20000, 5000);
        }

        @Override
        public void onTick(long l) {
            // Values above 3 match no case, so the text and progress stay at their last step.
            switch (tickCount) {
                case 0:
                    statusText.setText(R.string.message_auto_connecting_1);
                    progressBar.setProgress(25);
                    break;
                case 1:
                    statusText.setText(R.string.message_auto_connecting_2);
                    progressBar.setProgress(50);
                    break;
                case 2:
                    statusText.setText(R.string.message_auto_connecting_3);
                    progressBar.setProgress(75);
                    break;
                case 3:
                    statusText.setText(R.string.message_auto_connecting_4);
                    progressBar.setProgress(95);
                    // The manual-connect button appears at the fourth step, roughly 15 s after
                    // start.
                    findViewById(R.id.btnConnectManually).setVisibility(View.VISIBLE);
                    break;

            }
            tickCount++;
        }

        @Override
        public void onFinish() {
            connectTimer = null;
        }
    }
}
