/*
 * Shows the user's own Wi-Fi screen. A tab strip holds a usage tab plus one tab per shared network
 * read from the local database. Beside it, a status area switches between normal content, a
 * failure panel (a child WifiFailureFragment) and a waiting layout. checkState reads the
 * connection, location permission, GPS provider, hotspot and Wi-Fi radio state to pick the visible
 * panel. It is rerun from lifecycle callbacks, the failure panel's callbacks and EventBus events
 * handled on the main thread, while pull-to-refresh fetches the shared list from the server and
 * rebuilds the tabs through loadSharedWifis.
 */
package com.i2e1.swapp.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.GetSharedListRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.SharedWifisResponse;
import com.i2e1.calredor.event.HotspotConfigHolder;
import com.i2e1.calredor.event.HotspotConfigWrapper;
import com.i2e1.calredor.event.ListMarker;
import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.ErrorMessages;
import com.i2e1.calredor.support.PermissionUtils;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.ContactsListActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.WifiShareUpdatedEvent;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyWifiFragment extends BaseFragment {
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Current failure panel, or null when none is shown; removeErrorFragment and showWaitingLayout
     * set it to null after removing it, so onActivityResult forwards only to a panel that is still
     * attached.
     */
    private WifiFailureFragment actionFragment;
    private View noErrorContainer;
    private View errorContainer;
    private View waitingLayout;
    private TextView waitingStatusText;
    private TextView nextActionText;
    private MenuItem wifiStateMenuItem;

    /**
     * Given to every WifiFailureFragment built in showErrorFragment. onResolved reruns checkState
     * with sound on. onSettingsGranted sets the consumer session type before calling
     * showWaitingLayout, and that order matters because showWaitingLayout reads the session type
     * to choose its message and whether to wait at all.
     */
    private WifiFailureFragment.WifiFailureCallback actionListener = new WifiFailureFragment.WifiFailureCallback() {
        @Override
        public void onResolved() {
            checkState(true, "onRefresh");
        }

        @Override
        public void onSettingsGranted() {
            AppController.getInstance().setSessionType(AppController.SessionType.START_CONSUMER_SESSION);
            showWaitingLayout();
        }
    };

    private TabLayout wifiTabs;
    /**
     * Position of the last selected tab, with 0 being the usage tab; it outlives tab rebuilds in
     * loadSharedWifis so the same tab can be selected again.
     */
    private int selectedTabIndex = 0;
    /**
     * Shared networks in tab order: tab position p (p >= 1) shows sharedWifis.get(p - 1).
     */
    ArrayList<Place> sharedWifis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registration lasts from onCreate to onDestroy, longer than the view, so each main-thread
        // handler checks getActivity() and isAdded() before touching views.
        EventBus.getDefault().register(this);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(getActivity(), "Settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_wifi, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // The list is created before loadSharedWifis runs, because loadSharedWifis and the tab
        // listener both read it.
        sharedWifis = new ArrayList<>();
        loadSharedWifis();
        checkState(true, "onViewCreated");
    }

    /**
     * Set in onStop and by the WifiShareUpdatedEvent handler; onResume clears it and reloads the
     * tabs and state, so coming back from another activity shows current data.
     */
    private boolean needsRefresh = false;

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            loadSharedWifis();
            checkState(true, "onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        needsRefresh = true;
    }

    /**
     * Rebuilds the tab strip from the local database. It returns early when detached or after
     * state is saved, because committing a fragment transaction after state is saved throws. With
     * no shared networks the strip is hidden and the usage fragment is placed directly; otherwise
     * tab 0 is usage and tabs 1..n are the networks.
     */
    private void loadSharedWifis(){
        if (getActivity() == null || !isAdded() || isStateSaved())
            return;

        sharedWifis.clear();
        sharedWifis.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarkers(LocalDatabaseUtils.linqMarkersQuery));
        // Clearing first keeps a reload from appending a second copy of every tab.
        wifiTabs.removeAllTabs();
        if (sharedWifis.size() == 0){
            wifiTabs.setVisibility(View.GONE);
            MyWifiUsageFragment usageFragment = new MyWifiUsageFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.myWifiUsageLayout, usageFragment).commit();
        } else {
            wifiTabs.setVisibility(View.VISIBLE);
            wifiTabs.addOnTabSelectedListener(tabSelectedListener);
            TabLayout.Tab usageTab = wifiTabs.newTab();
            usageTab.setText(getString(R.string.label_wifi_usage));
            usageTab.setTag("WIFIUSAGE");
            // Tabs are added unselected, so only the explicit select() below fires onTabSelected
            // and installs a child fragment.
            wifiTabs.addTab(usageTab, false);
            for (int i = 0; i < sharedWifis.size(); i++) {
                final TabLayout.Tab sharedWifiTab = wifiTabs.newTab();
                // Labels and tags are 1-based: with two networks the tabs at positions 0, 1, 2 are
                // usage, SHAREDWIFI_1 and SHAREDWIFI_2.
                sharedWifiTab.setText(getString(R.string.label_shared_wifi_no, String.valueOf(i+1)));
                sharedWifiTab.setTag("SHAREDWIFI_" + (i+1));
                wifiTabs.addTab(sharedWifiTab, false);
            }
            // There are size + 1 tabs, so any index up to size is valid: with 2 networks a stored
            // index of 2 is selected again, but if a reload then finds only 1 network, 2 exceeds 1
            // and the usage tab is chosen.
            if (selectedTabIndex<=sharedWifis.size())
                wifiTabs.getTabAt(selectedTabIndex).select();
            else
                wifiTabs.getTabAt(0).select();
        }
    }

    private void bindViews(View v) {
        updateActionBar();
        v.findViewById(R.id.viewFocusable).requestFocus();
        pullToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        noErrorContainer = v.findViewById(R.id.noErrorContainer);
        errorContainer = v.findViewById(R.id.errorContainer);
        wifiTabs = (TabLayout) v.findViewById(R.id.wifiTabs);
        waitingLayout = v.findViewById(R.id.rlWaitingForPreviousSessionStop);
        waitingStatusText = (TextView) v.findViewById(R.id.tvWaitingStatus);
        nextActionText = (TextView) v.findViewById(R.id.tvNextActionText);

        // Asks the server for the shared list, parses the reply through ResponseParser.ParseTask
        // and, on status 0, replaces the local markers and rebuilds the tabs. The spinner is
        // stopped after success, after a nonzero status and after a transport error.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetSharedListRequest request = new GetSharedListRequest();
                cachedClient.sendRequest(getActivity(), request, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String responseJson) {
                        new ResponseParser.ParseTask("GetSharedWifisParam", responseJson, new ResponseParser.ResponseCallback() {
                            @Override
                            public void onResponse(BaseResponse response) {
                                Logger.logTagged("fatal", "I2e1BaseResponse : " + response);
                                // Status 0 is the only success value; the cast expects the parser
                                // to return a SharedWifisResponse for the GetSharedWifisParam key.
                                if (response.status == 0){
                                    SharedWifisResponse sharedWifisResponse = (SharedWifisResponse)response;
                                    // The database is written before loadSharedWifis because
                                    // loadSharedWifis reads its list from the database, not from
                                    // this response.
                                    LocalDatabaseUtils.getInstance(AppController.getInstance()).replaceSharedMarkers(sharedWifisResponse.sharedWifis);
                                    loadSharedWifis();
                                } else {
                                    Logger.logTagged("fatal", "error : " + response);
                                }
                                pullToRefresh.setRefreshing(false);
                            }
                        }).execute();
                    }

                    @Override
                    public void onError(BaseResponse response) {
                        Logger.logTagged("fatal", "error : " + response);
                        pullToRefresh.setRefreshing(false);
                    }
                });
            }
        });

    }

    /**
     * Swaps the child fragment under myWifiUsageLayout for the chosen tab. Position 0 gets a new
     * usage fragment; position p gets a SharedWifiFragment whose shared_data argument is
     * sharedWifis.get(p - 1), so tab 2 shows the second network. The position is stored so a later
     * rebuild can restore it.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Logger.logTagged("fatal", "Selected Tab name : " + tab.getTag());
            if (tab.getPosition() == 0){
                MyWifiUsageFragment usageFragment = new MyWifiUsageFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.myWifiUsageLayout, usageFragment).commit();
            } else {
                Fragment fragment = new SharedWifiFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("shared_data", sharedWifis.get(tab.getPosition()-1));
                fragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction().replace(R.id.myWifiUsageLayout, fragment).commit();
            }
            selectedTabIndex = tab.getPosition();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            Logger.logTagged("fatal", "UnSelected Tab name : " + tab.getTag());
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Logger.logTagged("fatal", "ReSelected Tab name : " + tab.getTag());
        }
    };

    private void updateActionBar() {
        // The action bar is changed only when hosted in MainActivityWithTabs; any exception while
        // getting or updating it is caught, leaving the title as it was.
        if (getActivity() instanceof MainActivityWithTabs) {
            ActionBar actionBar = null;
            try {
                actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.setTitle(getString(R.string.label_my_wifi));
                actionBar.setIcon(null);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Picks the status panel. When connected, the error panel and waiting layout are removed.
     * Otherwise the first failing check sets the reason: missing location permission gives 5, GPS
     * provider off on API 23+ gives 6, hotspot on gives 7, Wi-Fi radio not enabled gives 1, and -1
     * means none failed. For example, with permission granted on API 26 and GPS off, the reason is
     * 6.
     */
    private void checkState(boolean playSound, String from) {
        Logger.logInfo("checkError : " + from);
        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
            removeErrorFragment();
            waitingLayout.setVisibility(View.GONE);
        } else {
            // failure reason codes passed on to WifiFailureFragment
            int errorReason;
            WifiManager wifiManager = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            LocationManager locationManager = (LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);

            if (!PermissionUtils.hasPermissions(AppController.getInstance(), ErrorMessages.LOCATION_PERMISSIONS)) {
                errorReason = 5;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER)) {
                errorReason = 6;
            } else if (com.i2e1.calredor.hotspot.HotspotUtils.isHotspotEnabled(AppController.getInstance())) {
                errorReason = 7;
            } else if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                errorReason = 1;
            } else {
                errorReason = -1;
            }

            if (errorReason != -1) {
                // playSound becomes the extra_take_action_auto argument, except that reason 1
                // never gets it even when playSound is true.
                showErrorFragment(errorReason, playSound && errorReason != 1);
                // For reason 7 the waiting layout keeps its current visibility, so a waiting state
                // survives while the hotspot is still on; every other reason hides it.
                if (errorReason != 7) {
                    waitingLayout.setVisibility(View.GONE);
                }
            } else {
                removeErrorFragment();
            }
        }
    }

    /**
     * The failure panel is a child fragment, so results reaching this fragment are passed on to
     * it; nothing is passed when no panel exists.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logTagged("onActivityResult", "MyWifiFragment : " + actionFragment);
        if (actionFragment != null) {
            actionFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        Logger.logTagged("onActivityResult", "MyWifiFragment.onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Restores the normal content; the panel reference is dropped so later results and calls don't
     * reach a removed fragment.
     */
    private void removeErrorFragment() {
        if (actionFragment != null) {
            getChildFragmentManager().beginTransaction().remove(actionFragment).commit();
            actionFragment = null;
        }
        noErrorContainer.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever sits in errorContainer with a new WifiFailureFragment carrying the reason
     * and auto-action flag, wired to actionListener. Each call builds a new instance, so every
     * checkState that finds a failure recreates the panel.
     */
    private void showErrorFragment(final int errorReason, final boolean isPrimaryReason) {
        actionFragment = new WifiFailureFragment();
        final Bundle args = new Bundle();
        args.putInt("extra_failure_reason", errorReason);
        args.putBoolean("extra_take_action_auto", isPrimaryReason);
        actionFragment.setArguments(args);
        actionFragment.setListener(actionListener);
        getChildFragmentManager().beginTransaction().replace(R.id.errorContainer, actionFragment).commit();
        noErrorContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * With no session type set, Wi-Fi is switched on and the state is rechecked instead of
     * waiting. With a session type, the normal and error panels are both hidden, the message
     * depends on whether the type is START_CONSUMER_SESSION, and the waiting layout is shown.
     */
    private void showWaitingLayout() {
        if (AppController.getInstance().getSessionType() == null) {
            WifiUtils.enableWifi(AppController.getInstance());
            checkState(true, "showWaitingLayout");
        } else {
            if (actionFragment != null) {
                getChildFragmentManager().beginTransaction().remove(actionFragment).commit();
                actionFragment = null;
            }
            noErrorContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.GONE);

            String message = (AppController.getInstance().getSessionType() == AppController.SessionType.START_CONSUMER_SESSION) ?
                    getString(R.string.message_waiting_consumer_action) :
                    getString(R.string.message_waiting_provider_action);
            nextActionText.setText(message);

            waitingLayout.setVisibility(View.VISIBLE);
            // The hotspot is stopped both when already on and while still enabling. While this
            // layout is visible, the hotspot event handlers below turn Wi-Fi on rather than just
            // rechecking.
            if (com.i2e1.calredor.hotspot.HotspotUtils.isHotspotEnabled(getActivity()) || com.i2e1.calredor.hotspot.HotspotSessionManager.getInstance(AppController.getInstance()).getState() == com.i2e1.calredor.hotspot.HotspotSessionManager.HotspotState.ENABLING_HOTSPOT) {
                com.i2e1.calredor.hotspot.HotspotSessionManager.getInstance(AppController.getInstance()).stopHotspot();
            }

        }
    }

    /**
     * Posting-thread subscriber with an empty body; the work for this event type is done in the
     * main-thread handler below, and the same pairing repeats for each event type here.
     */
    @Subscribe
    public void onEvent(SessionMarker w) {
    }

    /**
     * Returns while Wi-Fi is still enabling, so checkState does not raise the Wi-Fi-off panel
     * (reason 1) for that in-between state. Event-driven rechecks pass false, so the panel gets no
     * auto-action flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker wifiStateChangeEvent) {
        if (getActivity() == null || !isAdded())
            return;

        WifiManager wifiManager = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
            return;
        checkState(false, "wifiStateChangedEvent");
    }

    @Subscribe
    public void onEvent(ListMarker w) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ListMarker locationStateChangeEvent) {
        if (getActivity() == null || !isAdded())
            return;

        checkState(false, "locationStateChangedEvent");
    }

    @Subscribe
    public void onEvent(com.i2e1.calredor.event.ConnectionInfo connectionStatusChangeEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(com.i2e1.calredor.event.ConnectionInfo connectionStatusChangeEvent) {
        if (getActivity() == null || !isAdded())
            return;

        checkState(false, "connectionStatusChangedEvent");
    }

    @Subscribe
    public void onEvent(HotspotConfigWrapper hotspotStateChangedEvent) {
    }

    /**
     * While the waiting layout is visible and Wi-Fi is not enabled, Wi-Fi is switched on without a
     * recheck; in every other case the state is rechecked with playSound true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotConfigWrapper hotspotStateChangedEvent) {
        if (getActivity() == null || !isAdded())
            return;

        if (waitingLayout != null && waitingLayout.getVisibility() == View.VISIBLE) {
            WifiManager wifiManager = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                WifiUtils.enableWifi(AppController.getInstance());
            } else
                checkState(true, "wifiApStateChangeEventNonSwap");
        } else
            checkState(true, "wifiApStateChangeEventNonSwap");
    }

    @Subscribe
    public void onEvent(HotspotConfigHolder hotspotStateChangedEvent) {
    }

    /**
     * Matches the HotspotConfigWrapper handler, except that while the waiting layout is visible
     * nothing is rechecked, even when Wi-Fi is already enabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotConfigHolder hotspotStateChangedEvent) {
        if (getActivity() == null || !isAdded())
            return;

        if (waitingLayout != null && waitingLayout.getVisibility() == View.VISIBLE) {
            WifiManager wifiManager = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                WifiUtils.enableWifi(AppController.getInstance());
            }
        } else
            checkState(true, "wifiApStateChangeEvent");
    }

    /**
     * Returns early if the state item is already in the menu, so the menu resource is not inflated
     * a second time into the host activity's menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null || !isAdded())
            return;

        if (menu.findItem(R.id.action_wifi_state) != null)
            return;

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_wifi_state, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        wifiStateMenuItem = menu.findItem(R.id.action_wifi_state);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** The Wi-Fi state item: from using Wi-Fi to sharing the phone's internet, with the friends picked. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_wifi_state) {
            startActivity(new Intent(getActivity(), ContactsListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(WifiShareUpdatedEvent e) {
    }

    /**
     * SharedWifiFragment posts this after a successful removal. The tabs are rebuilt at once, and
     * needsRefresh is set so the next onResume reloads and rechecks as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WifiShareUpdatedEvent event) {
        Logger.logTagged("fatal", "MyWifiFragment : LInqWifiShareUpdatedEvent");
        if (getActivity() == null || !isAdded())
            return;
        
        needsRefresh = true;
        loadSharedWifis();
    }

}
