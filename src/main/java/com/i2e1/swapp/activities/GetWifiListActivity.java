/*
 * Lists the Wi-Fi networks around from the SDK's scan (the DeviceLists event). A network the SDK
 * can join (the second list) is connected on tap through WifiClient.requestConnection; a password
 * network from the first list that the SDK cannot join is offered for sharing in ShareWifiActivity.
 * While Wi-Fi, location or the hotspot stand in the way, or no network is found, WifiFailureFragment
 * is shown instead of the list.
 * Result for the callers (request 192): RESULT_OK with EXTRA_CONNECTION_SUCCESS after a connection,
 * with EXTRA_SHARE_SUCCESS after a share, or with EXTRA_ACTION_MAP (set by WifiFailureFragment).
 * A correct web link (EXTRA_LINK_SSID) connects to that network once the scan finds it.
 */
package com.i2e1.swapp.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calredor.wifi.WifiClient;
import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.ConnectionResult;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.event.ListMarker;
import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.hotspot.HotspotUtils;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.ScanRecord;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.ErrorMessages;
import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.fragments.WifiFailureFragment;
import com.i2e1.swapp.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashSet;

public class GetWifiListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private View errorContainer;
    private ArrayAdapter<String> adapter;
    /**
     * One entry per row of the adapter: a WifiNetworkInfo to connect to or a ScanResult to share.
     */
    private final ArrayList<Object> networks = new ArrayList<>();
    private WifiFailureFragment failureFragment;
    /**
     * The SSID asked for by the last tap, null while no connection is pending.
     */
    private String connectingSsid;
    private String linkSsid;
    /**
     * After one empty scan the next one shows the "retried" text (reason 3 instead of 2).
     */
    private boolean noNetworkShown = false;

    private WifiFailureFragment.WifiFailureCallback failureListener = new WifiFailureFragment.WifiFailureCallback() {
        @Override
        public void onResolved() {
            checkState(false);
        }

        @Override
        public void onSettingsGranted() {
            AppController.getInstance().setSessionType(AppController.SessionType.START_CONSUMER_SESSION);
            HotspotSessionManager.getInstance(AppController.getInstance()).stopHotspot();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_wifi_list);
        setupToolbar();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        errorContainer = findViewById(R.id.errorContainer);
        ListView wifiList = (ListView) findViewById(R.id.lvWifiList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        wifiList.setAdapter(adapter);
        wifiList.setOnItemClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", false)
                && getIntent().getBooleanExtra("EXTRA_IS_LINK_CORRECT", false)) {
            linkSsid = getIntent().getStringExtra("EXTRA_LINK_SSID");
        }

        EventBus.getDefault().register(this);
        checkState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.label_more_wifi_options));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        checkState(false);
    }

    /**
     * Same order of checks as MyWifiFragment: location permission (5), location off (6), hotspot
     * on (7), Wi-Fi off (1); with none of them a scan is started.
     */
    private void checkState(boolean takeActionAuto) {
        int reason;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!PermissionUtils.hasPermissions(AppController.getInstance(), ErrorMessages.LOCATION_PERMISSIONS)) {
            reason = 5;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            reason = 6;
        } else if (HotspotUtils.isHotspotEnabled(AppController.getInstance())) {
            reason = 7;
        } else if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            reason = 1;
        } else {
            reason = -1;
        }

        if (reason != -1) {
            showFailure(reason, takeActionAuto && reason != 1);
        } else {
            scan();
        }
    }

    private void scan() {
        try {
            switch (WifiClient.getInstance(AppController.getInstance()).scanNetworks(false)) {
                case NONE:
                case SESSION_IS_ALREADY_ACTIVE:
                    showRefreshing(true);
                    break;
                case GPS_NOT_ENABLED:
                    showFailure(6, false);
                    break;
                case PERMISSION_NOT_GRANTED:
                    showFailure(5, false);
                    break;
                default:
                    showRefreshing(false);
                    AppUtils.showToast(this, getString(R.string.message_scanning_failed));
                    break;
            }
        } catch (I2E1SdkNotInitializedException e) {
            e.printStackTrace();
            showRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object network = networks.get(position);
        if (network instanceof WifiNetworkInfo) {
            connect((WifiNetworkInfo) network);
        } else {
            Intent intent = new Intent(this, ShareWifiActivity.class);
            intent.putExtra("extra_scan_result", (ScanResult) network);
            startActivityForResult(intent, 193);
        }
    }

    private void connect(WifiNetworkInfo network) {
        ScanResult result = network.getScanResult();
        WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
        if (wifiClient.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED && result.SSID.equals(wifiClient.getSsid())) {
            finishConnected();
            return;
        }
        try {
            connectingSsid = result.SSID;
            wifiClient.requestConnection(result.SSID, result.BSSID, result.capabilities, network.getProvider(), false);
            showRefreshing(true);
        } catch (I2E1SdkNotInitializedException e) {
            e.printStackTrace();
            connectingSsid = null;
        }
    }

    private void finishConnected() {
        Intent data = new Intent();
        data.putExtra("EXTRA_CONNECTION_SUCCESS", true);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 193: ShareWifiActivity; its share result is handed on to the caller
        if (requestCode == 193 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("EXTRA_SHARE_SUCCESS", false)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void showFailure(int reason, boolean takeActionAuto) {
        showRefreshing(false);
        failureFragment = new WifiFailureFragment();
        Bundle args = new Bundle();
        args.putInt("extra_failure_reason", reason);
        args.putBoolean("extra_take_action_auto", takeActionAuto);
        failureFragment.setArguments(args);
        failureFragment.setListener(failureListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.errorContainer, failureFragment).commitAllowingStateLoss();
        refreshLayout.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
    }

    private void hideFailure() {
        if (failureFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(failureFragment).commitAllowingStateLoss();
            failureFragment = null;
        }
        refreshLayout.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
    }

    private void showRefreshing(final boolean refreshing) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceLists event) {
        if (connectingSsid == null) {
            showRefreshing(false);
        }
        networks.clear();
        ArrayList<String> labels = new ArrayList<>();
        HashSet<String> joinable = new HashSet<>();
        if (event.getSecondList() != null) {
            for (WifiNetworkInfo network : event.getSecondList()) {
                networks.add(network);
                labels.add(network.getScanResult().SSID);
                joinable.add(network.getScanResult().BSSID);
            }
        }
        if (event.getFirstList() != null) {
            for (ScanRecord record : event.getFirstList()) {
                ScanResult result = record.getScanResult();
                if (!joinable.contains(result.BSSID) && !SsidCodec.isOpenNetwork(result) && !SsidCodec.isSsidCoded(result.SSID)) {
                    networks.add(result);
                    labels.add(getString(R.string.label_sharing_public_wifi_name, result.SSID));
                }
            }
        }
        adapter.clear();
        adapter.addAll(labels);

        if (networks.isEmpty()) {
            showFailure(noNetworkShown ? 3 : 2, false);
            noNetworkShown = true;
        } else {
            hideFailure();
            if (!TextUtils.isEmpty(linkSsid)) {
                for (Object network : networks) {
                    if (network instanceof WifiNetworkInfo && linkSsid.equals(((WifiNetworkInfo) network).getScanResult().SSID)) {
                        linkSsid = null;
                        connect((WifiNetworkInfo) network);
                        break;
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionResult result) {
        if (result.getNetwork() == WifiClient.ScanStatus.NO_WIFI) {
            networks.clear();
            adapter.clear();
            showFailure(noNetworkShown ? 3 : 2, false);
            noNetworkShown = true;
        } else if (result.getNetwork() == WifiClient.ScanStatus.WIFI_SCAN_FAILED) {
            showRefreshing(false);
            AppUtils.showToast(this, getString(R.string.message_scanning_failed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo connection) {
        if (connectingSsid == null) {
            return;
        }
        switch (connection.getStatus()) {
            case CONNECTED:
                connectingSsid = null;
                finishConnected();
                break;
            case FAILED:
            case AUTHENTICATION_FAILED:
                connectingSsid = null;
                showRefreshing(false);
                if (!TextUtils.isEmpty(connection.getMessage())) {
                    AppUtils.showToast(this, connection.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wi-Fi state changed: the failure screen is checked again once the change has settled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker wifiStateChangeEvent) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (failureFragment == null || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
            return;
        checkState(false);
    }

    /**
     * Location setting changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ListMarker locationStateChangeEvent) {
        if (failureFragment == null)
            return;
        checkState(false);
    }
}
