/*
 * Shows a loading screen with the network name while a Wi-Fi login runs, and closes itself when
 * the EventBus reports an outcome. It registers in onCreate and unregisters in onDestroy. The
 * MAIN-mode handlers finish on any UrlHolder or ErrorInfo event, and on ConnectionInfo events that
 * report one of four non-connected statuses.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.ErrorInfo;
import com.i2e1.calredor.event.UrlHolder;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaniLoginLoadingActivity extends Activity {

    private TextView ssidText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wani_login_loading);
        EventBus.getDefault().register(this);

        // The SSID comes from the intent if present, otherwise from WifiClient's current network.
        // With neither, the activity finishes without setting up its views.
        String ssid = getIntent().getStringExtra("EXTRA_SSID");
        getIntent().getStringExtra("EXTRA_CP_URL");

        if (ssid == null) {
            ssid = WifiClient.getInstance(AppController.getInstance()).getSsid();
        }

        if (ssid == null) {
            finish();
        } else {
            ssidText = (TextView) findViewById(R.id.tvSsidName);
            ssidText.setText(ssid);

            progressBar = (ProgressBar) findViewById(R.id.pbLoading);
            // Tints the spinner's indeterminate drawable by multiplying it with white.
            progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(this, android.R.color.white), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Left empty, so Back cannot leave this screen; only a missing SSID or a matching event closes
     * it.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The plain onEvent subscribers do nothing. EventBus also delivers each event to its MAIN-mode
     * counterpart, which does the work on the UI thread.
     */
    @Subscribe
    public void onEvent(UrlHolder event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UrlHolder event) {
        finish();
    }

    @Subscribe
    public void onEvent(ErrorInfo event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ErrorInfo event) {
        finish();
    }

    @Subscribe
    public void onEvent(ConnectionInfo event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo event) {
        // Any status other than these four leaves the loading screen up.
        if (event.getStatus() == WifiClient.ConnectionStatus.DISCONNECTED
                || event.getStatus() == WifiClient.ConnectionStatus.FAILED
                || event.getStatus() == WifiClient.ConnectionStatus.UNKNOWN
                || event.getStatus() == WifiClient.ConnectionStatus.DISCONNECTING) {
            finish();
        }
    }
}
