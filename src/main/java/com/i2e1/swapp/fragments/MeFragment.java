/*
 * Shows the personal hub tab: cards that open the profile, saved bookmarks, business and Wi-Fi
 * screens, counts of saved bookmarks and shared businesses, a badge shown while connected, and an
 * embedded RecentSearchFragment. It subscribes to EventBus from onCreate to onDestroy; connection
 * and bookmark events update the badge and the saved count on the main thread. Counts and the
 * title are refreshed in onResume and again whenever the fragment is unhidden. In the add-business
 * flow, a location-picker result of 101 leads on to AddEditBusinessActivity.
 */
package com.i2e1.swapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.AddEditBusinessActivity;
import com.i2e1.swapp.activities.EditProfileActivityNew;
import com.i2e1.swapp.activities.LocationSelectorActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.ManageMyBookmarksActivity;
import com.i2e1.swapp.activities.ManageMyBusinessActivity;
import com.i2e1.swapp.activities.MyWifiActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.events.BookmarksChangedEvent;
import com.i2e1.swapp.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends BaseFragment implements View.OnClickListener {
    private CardView myWifiCard, profileCard, savedLinqsCard, addBusinessCard,
            manageBusinessCard, recentSearchCard;
    private TextView connectedText, savedCountText, myBusinessCountText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the subscription lasts as long as the
        // fragment instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_me, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("MeFragment onResume hidden : " + isHidden() + " isVisible : " + isVisible());
        updateTitle();
        refreshCounts();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo("MeFragment onHiddenChanged hidden : " + hidden + " isVisible : " + isVisible());
        if (!hidden) {
            updateTitle();
            refreshCounts();
        }
    }

    /**
     * Reads both counts from the local database on the calling thread. Each call also replaces the
     * child container with a new RecentSearchFragment, so the recent list is rebuilt on every
     * resume and every unhide.
     */
    private void refreshCounts() {
        // saved linqs count
        int count = LocalDatabaseUtils.getInstance(AppController.getInstance()).countActiveBookmarks();
        Logger.logInfo("saved linqs count:::" + count);
        savedCountText.setText(count + "");

        // my business count
        int myBusinessCount = LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarkerCount(LocalDatabaseUtils.localShopCountQuery);
        myBusinessCountText.setText(myBusinessCount + "");

        RecentSearchFragment frag = new RecentSearchFragment();
        frag.setScreenName("RecentLinqs_MyLinqs");
        getChildFragmentManager().beginTransaction().replace(R.id.rl_container, frag).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view) {
        myWifiCard = (CardView) view.findViewById(R.id.cv_my_wifi);
        profileCard = (CardView) view.findViewById(R.id.cv_profile);
        savedLinqsCard = (CardView) view.findViewById(R.id.cv_saved_linqs);
        addBusinessCard = (CardView) view.findViewById(R.id.cv_add_business);
        manageBusinessCard = (CardView) view.findViewById(R.id.cv_manage_business);
        recentSearchCard = (CardView) view.findViewById(R.id.cv_recent_search);

        connectedText = (TextView) view.findViewById(R.id.tv_connected);
        savedCountText = (TextView) view.findViewById(R.id.tv_saved_count);
        myBusinessCountText = (TextView) view.findViewById(R.id.tv_my_business_count);

        // Sets the starting badge from the current status; later changes arrive through
        // onEventMainThread.
        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
            connectedText.setVisibility(View.VISIBLE);
        } else {
            connectedText.setVisibility(View.GONE);
        }

        myWifiCard.setOnClickListener(this);
        profileCard.setOnClickListener(this);
        savedLinqsCard.setOnClickListener(this);
        addBusinessCard.setOnClickListener(this);
        manageBusinessCard.setOnClickListener(this);
    }

    private void updateTitle() {
        // The title is set only when the host is the tab activity and this fragment is visible.
        if (getActivity() instanceof MainActivityWithTabs && isVisible()) {
            ((MainActivityWithTabs) getActivity()).setActionBarState(getString(R.string.label_my_linq), null, 0, false);
        }
    }

    @Subscribe
    public void onEvent(ConnectionInfo info) {

    }

    /**
     * Delivered on the main thread so the view can be changed. The status is read again from
     * WifiClient rather than taken from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo connectionEvent) {
        Logger.logInfo("connectionStatusChangedEvent : " + connectionEvent.getStatus());
        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
            connectedText.setVisibility(View.VISIBLE);
        } else {
            connectedText.setVisibility(View.GONE);
        }
    }

    // Getting SwApp Events
    @Subscribe
    public void onEvent(BookmarksChangedEvent event) {

    }

    /**
     * Updates only the saved count; the business count waits for the next refreshCounts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BookmarksChangedEvent event) {
        // update on Main thread
        // saved linqs count
        int count = LocalDatabaseUtils.getInstance(AppController.getInstance()).countActiveBookmarks();
        savedCountText.setText(count + "");
    }

    /**
     * Request 207 is started from the fragment, so its result comes back to onActivityResult
     * below. Requests 195 and 194 are started through the activity, so their results go to the
     * activity instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cv_add_business:
                Intent intent = new Intent(getActivity(), LocationSelectorActivity.class);
                startActivityForResult(intent, 207);
                break;
            case R.id.cv_manage_business:
                intent = new Intent(getActivity(), ManageMyBusinessActivity.class);
                getActivity().startActivityForResult(intent, 195);
                break;
            case R.id.cv_my_wifi:
                startActivity(new Intent(getActivity(), MyWifiActivity.class));
                break;
            case R.id.cv_profile:
                startActivity(new Intent(getActivity(), EditProfileActivityNew.class));
                break;
            case R.id.cv_saved_linqs:
                intent = new Intent(getActivity(), ManageMyBookmarksActivity.class);
                getActivity().startActivityForResult(intent, 194);
                break;
        }
    }

    /**
     * Handles only request 207 with result 101. It forwards the chosen location to
     * AddEditBusinessActivity with listing id "0" and editing set to false, started through the
     * activity with request 196.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logTagged("onActivityResult", "SettingsFragment requestCode : " + requestCode + " resultCode : " + resultCode );
        if (requestCode == 207) {
            if (resultCode == 101) {
                Intent intent = new Intent(getActivity(), AddEditBusinessActivity.class);
                intent.putExtra("EXTRA_LOCATION", (Parcelable) data.getParcelableExtra("location"));
                intent.putExtra("EXTRA_LISTING_ID", "0");
                intent.putExtra("EXTRA_IS_EDITING", false);
                getActivity().startActivityForResult(intent, 196);
            }
        }
    }
}
