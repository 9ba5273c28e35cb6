/*
 * Shows a captive-portal login page in a WebView and tries to move the login along by running a
 * script after each page load. onCreate reads the redirect URL and network name from the intent,
 * sets up the WebView and loads the page. When a page finishes loading, injectAutoFill runs while
 * submitting is false. Before the script clicks the OTP button it calls back through PortalBridge
 * to set submitting to true, so pages loaded after that are left alone. The Back key walks the web
 * history first, and when the activity is destroyed the ConnectionMonitor instance is interrupted.
 */
package com.i2e1.swapp.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calredor.wifi.ConnectionMonitor;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;

public class CaptivePortalActivity extends AppCompatActivity {
	private WebView webView;
	/**
	 * Shared between the WebView client, which reads it on the UI thread, and PortalBridge, which
	 * the page script calls. Nothing in this class sets it back to false, so only the page script
	 * can clear it.
	 */
	public boolean submitting = false;
	
    // Looks for a visible mobile number field and an OTP submit button on the page,
    // focuses the number field and submits the form when a number is already entered.
    private String autoFillScript = new StringBuilder()
		.append("var inputs = document.getElementsByTagName('input');\n")
		.append("var mobileField, submitOtpButton;\n")
		.append("console.log(\"totoal inputs : \" + (inputs == null ? 0 : inputs.length));\n")
		.append("if (inputs != null && inputs != undefined) {\n")
		.append("	for(var i = 0; i < inputs.length; i++) {\n")
		.append("		var style = window.getComputedStyle(inputs[i]);\n")
		.append("		if(style != null && style.display == 'none')\n")
		.append("			continue;\n")
		.append("		var placeholder = inputs[i].placeholder;\n")
	    .append("		var value = inputs[i].value;\n")
		.append("		console.log(i + \" : \" + placeholder + \", \" + value);\n")
	    .append("		if(placeholder != null && placeholder != undefined) {\n")
		.append("			if (inputs[i].type == 'tel' || inputs[i].type == 'text') {\n")
		.append("				console.log(\"probable mobile number field\");\n")
		.append("				// probable mobile number field\n")
		.append("				if (placeholder.match(/mobile/i) != null || placeholder.match(/phone/i) != null) {\n")
		.append("					console.log(\"mobile number field found\");\n")
		.append("					mobileField = inputs[i];\n")
		.append("				}\n")
		.append("			} else if(inputs[i].type == 'button'){\n")
		.append("				console.log(\"probable submit button\");\n")
	    .append("				console.log(\"value.match(/otp/i) : \" + value.match(/otp/i));\n")
	    .append("				console.log(\"value.match(/one time password/i) : \" + value.match(/one time password/i));\n")
	    .append("				console.log(\"value.match(/resend/i) : \" + value.match(/resend/i));\n")
	    .append("				console.log(\"value.match(/re-send/i) : \" + value.match(/re-send/i));\n")
	    .append("				console.log(\"value.match(/regenerate/i) : \" + value.match(/regenerate/i));\n")
	    .append("				console.log(\"value.match(/re-generate/i) : \" + value.match(/re-generate/i));\n")
		.append("				// probable submit button\n")
	    .append("				if ((value.match(/otp/i) != null || value.match(/one time password/i) != null) && value.match(/resend/i) == null && value.match(/re-send/i) == null && value.match(/regenerate/i) == null && value.match(/re-generate/i) == null) {\n")
		.append("					console.log(\"submit button found\");\n")
		.append("					submitOtpButton = inputs[i];\n")
		.append("				}\n")
		.append("			}\n")
		.append("		}\n")
		.append("	}\n")
		.append("	\n")
		.append("}\n")
		.append("if (mobileField != null) {\n")
		.append("	mobileField.focus();\n")
		.append("	if (mobileField.value && submitOtpButton != null) {\n")
		.append("		Android.setSubmitting(true);\n")
		.append("		submitOtpButton.click();\n")
		.append("	}\n")
		.append("}").toString();

	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be missing. A null redirect makes the activity load the fixed fallback
        // URL when it loads the page, and a null SSID gives the generic title.
        String redirect = getIntent().getStringExtra("EXTRA_CAPTIVE_PORTAL_REDIRECT");
        String networkName = getIntent().getStringExtra("EXTRA_NETWORK_SSID");

        setContentView(R.layout.activity_captive_portal);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle((networkName == null) ? "Login for internet access" : networkName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
        
        // Remote debugging of page content is turned on only for debuggable builds, and only on
        // API 19 and later, where this static method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page script reaches this object as window.Android, so this name must match the
        // Android.setSubmitting call inside autoFillScript.
        webView.addJavascriptInterface(new PortalBridge(), "Android");

        webView.setWebViewClient(new WebViewClient() {
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            		
            	}

                return super.shouldOverrideUrlLoading(view, request);
            }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the script has clicked submit and set the flag, the next pages are not
				// scanned again. Without this guard, a page that still shows the filled field and
				// the button would be submitted again each time it loads.
				if (!submitting)
					injectAutoFill();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			
		});
        
        // These two settings together scale the page so its full width fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows an HTTPS portal page to load some plain HTTP content. The setting is only
            // available from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        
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

        // Stays "1.0" if the package lookup fails. Either way the value is appended to the user
        // agent string.
        String appVersion = "1.0";
        try {
	        PackageInfo pInfo = AppController.getInstance().getPackageManager().getPackageInfo(AppController.getInstance().getPackageName(), 0);
	        appVersion = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
        
        // The user agent ends in an app name and version token, so the portal server can tell
        // requests from this app apart from a plain browser.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0.1; MI 4W Build/MMB29M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.116 Mobile Safari/537.36 SwApp/" + appVersion);
        webView.loadUrl(redirect != null ? redirect : "http://www.ndtv.com/");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shows the close icon set in onCreate, so pressing it closes the portal
        // screen instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getInstance is checked for null because there may be no monitor running when the
        // activity closes.
        if (ConnectionMonitor.getInstance() != null)
            ConnectionMonitor.getInstance().interrupt();
    }
    
    private void injectAutoFill() {
    	// evaluateJavascript exists only from API 19, so on older devices no auto-fill runs and
    	// the user fills the page by hand.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	webView.evaluateJavascript(autoFillScript, new ValueCallback<String>() {
	
				@Override
				public void onReceiveValue(String s) {
					handleResult(s);
				}
				
				public void handleResult(String result) {
					
				}
	
			});
    	}
    }

    /**
     * Public methods marked with JavascriptInterface can be called by any page loaded in this
     * WebView. WebView calls them on its own background thread, not the UI thread.
     */
    class PortalBridge {
    	@JavascriptInterface
        public void setSubmitting (boolean submitting) {
        	CaptivePortalActivity.this.submitting = submitting;
        }
        
    	@JavascriptInterface
        public boolean isSubmitting () {
        	return submitting;
        }
    	
    	@JavascriptInterface
    	public int getAppVersion() {
    		// Returns a fixed number, separate from the versionName read in onCreate.
    		return 46;
    	}
        
        @JavascriptInterface
        public void showToast(String message) {
        	// Uses the application context from AppController instead of this activity.
        	AppUtils.showToast(AppController.getInstance(), message);
        }
    }


}
