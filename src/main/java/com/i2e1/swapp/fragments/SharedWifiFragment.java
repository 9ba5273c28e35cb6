/*
 * Shows one shared network passed in the shared_data argument: its name, category, sharing status,
 * access limits and signal strength. It also offers controls to start sharing, stop sharing, edit
 * limits or remove the network. refreshView fills every view from the Place in sharedWifi and from
 * the current scan result found by its listing id; it runs after binding, after a stop-sharing
 * reply and on each DeviceLists event received while resumed. Stop and remove requests go through
 * cachedClient and update the local database on status 0, and removal also posts
 * WifiShareUpdatedEvent, which MyWifiFragment handles by rebuilding its tabs.
 */
package com.i2e1.swapp.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.RemoveHotspotRequest;
import com.i2e1.a.request.StopSharingRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.EditSharedWifiLimitActivity;
import com.i2e1.swapp.activities.ShareWifiActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.WifiShareUpdatedEvent;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SharedWifiFragment extends BaseFragment {
    View startSharingLayout;
    View stopSharingLayout;
    View limitsLayout;
    ImageView statusIcon;
    CustomFontTextView statusText;
    CustomFontTextView wifiNameText;
    CustomFontTextView wifiNameSecondaryText;
    CustomFontTextView wifiCategoryText;
    ImageView signalImage;
    CustomFontTextView removeText;
    ImageView optionsIcon;
    ImageView editLimitsIcon;
    CustomFontTextView timeLimitText;
    CustomFontTextView dataLimitText;
    /**
     * Set from the shared_data argument, which MyWifiFragment puts in before adding this fragment;
     * refreshView and every click handler here read it.
     */
    Place sharedWifi;
    /**
     * Static, so shared by all instances and reloaded from resources in each onViewCreated before
     * bindViews calls refreshView. Each value array pairs index for index with its text array.
     */
    private static int[] dataLimitValues;
    private static int[] timeLimitValues;
    private static String[] dataLimitTexts;
    private static String[] timeLimitTexts;

    /**
     * EventBus registration lasts only while resumed, so DeviceLists events refresh this view only
     * while it is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_wifi_shared, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            sharedWifi = getArguments().getParcelable("shared_data");
        }

        // Loaded before bindViews because bindViews ends with refreshView, which reads these
        // arrays.
        dataLimitValues = getResources().getIntArray(R.array.wifi_data_limits_int);
        timeLimitValues = getResources().getIntArray(R.array.wifi_time_limits_int);
        dataLimitTexts = getResources().getStringArray(R.array.wifi_data_limits_text);
        timeLimitTexts = getResources().getStringArray(R.array.wifi_time_limits_text);

        bindViews(view);
    }

    private void bindViews(final View view) {
        statusIcon = (ImageView)view.findViewById(R.id.ivSharedCheck);;
        statusText = (CustomFontTextView)view.findViewById(R.id.tvSharedStatus);
        wifiNameText = (CustomFontTextView)view.findViewById(R.id.tvSelectedWifiName);
        wifiNameSecondaryText = (CustomFontTextView)view.findViewById(R.id.tvSelectedWifiNameSecondary);
        wifiCategoryText = (CustomFontTextView)view.findViewById(R.id.tvSelectedWifiCategory);
        startSharingLayout = view.findViewById(R.id.llStartSharing);
        stopSharingLayout = view.findViewById(R.id.llStopSharing);
        limitsLayout = view.findViewById(R.id.llWifiLimits);
        View startSharingButton = view.findViewById(R.id.btnStartSharing);
        View stopSharingButton = view.findViewById(R.id.btnStopSharing);
        signalImage = (ImageView)view.findViewById(R.id.ivSignalStrength);
        removeText = (CustomFontTextView)view.findViewById(R.id.tvRemoveSharing);
        optionsIcon = (ImageView) view.findViewById(R.id.ivOptionsMenu);
        editLimitsIcon = (ImageView) view.findViewById(R.id.ivEditLimits);
        timeLimitText = (CustomFontTextView)view.findViewById(R.id.tvTimeLimit);
        dataLimitText = (CustomFontTextView)view.findViewById(R.id.tvDataLimit);

        removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showRemoveDialog();
            }
        });

        // The whole Place goes to the edit screen as the shared_data extra.
        editLimitsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getActivity(), EditSharedWifiLimitActivity.class);
                intent.putExtra("shared_data", sharedWifi);
                getActivity().startActivity(intent);
            }
        });

        // The options icon and the start-sharing button share one handler.
        optionsIcon.setOnClickListener(optionsClickListener);
        startSharingButton.setOnClickListener(optionsClickListener);

        // Sends StopSharingRequest for the listing id and parses the reply synchronously. On
        // status 0 the local copy is marked not shared, saved again with insertSharedMarker, and
        // deleteMarker is called for the same id. refreshView runs after any parsed reply, but not
        // after a transport error.
        stopSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StopSharingRequest request = new StopSharingRequest(sharedWifi.getListingId());
                cachedClient.sendRequest(getActivity(), request, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String responseJson) {
                        Logger.logTagged("fatal", "I2e1BaseResponse : " + responseJson);
                        BaseResponse response = ResponseParser.parse("StopSharingWifiParam", responseJson);
                        if (response.status == 0){
                            sharedWifi.setSharingWifi(false);
                            LocalDatabaseUtils.getInstance(AppController.getInstance()).insertSharedMarker(sharedWifi);
                            LocalDatabaseUtils.getInstance(AppController.getInstance()).deleteMarker(sharedWifi.getListingId());
                        } else {
                            Logger.logTagged("fatal", "error : " + responseJson);
                        }
                        refreshView();
                    }

                    @Override
                    public void onError(BaseResponse response) {
                        Logger.logTagged("fatal", "error : " + response);
                    }
                });
            }
        });

        refreshView();
    }

    /**
     * Sharing can start only for a network in the current scan results, with the listing id used
     * as the BSSID key. When found, ShareWifiActivity gets the ScanResult and is started for a
     * result from the host activity, so the result goes to the activity rather than this fragment;
     * otherwise a not-nearby toast is shown.
     */
    View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ScanResult scanResult = WifiClient.getInstance(AppController.getInstance()).getScanResultByBssid(sharedWifi.getListingId());
            if (scanResult != null){
                Intent intent = new Intent(getActivity(), ShareWifiActivity.class);
                intent.putExtra("extra_scan_result", scanResult);
                getActivity().startActivityForResult(intent, 193);
            } else {
                AppUtils.showToast(AppController.getInstance(), getString(R.string.message_network_not_nearby));
            }
        }
    };

    /**
     * Builds a confirmation dialog from dialog_remove_hotspot. Okay sends RemoveHotspotRequest and
     * dismisses the dialog at once without waiting for the reply. On status 0 both local records
     * for the listing id are deleted and WifiShareUpdatedEvent is posted, and the tabs
     * MyWifiFragment rebuilds from it replace this child fragment.
     */
    private void showRemoveDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle4);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_remove_hotspot, null);
        alert.setView(dialogView);
        alert.setCancelable(true);
        final AlertDialog dialog = alert.create();
        dialogView.findViewById(R.id.btnOkay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoveHotspotRequest request = new RemoveHotspotRequest(sharedWifi.getListingId());
                cachedClient.sendRequest(getActivity(), request, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String responseJson) {
                        BaseResponse response = ResponseParser.parse("RemoveSharingWifiParam", responseJson);
                        if (response.status == 0){
                            LocalDatabaseUtils.getInstance(AppController.getInstance()).deleteSharedMarker(sharedWifi.getListingId());
                            LocalDatabaseUtils.getInstance(AppController.getInstance()).deleteMarker(sharedWifi.getListingId());
                            EventBus.getDefault().post(new WifiShareUpdatedEvent());
                        } else {
                            Logger.logTagged("fatal", "error : " + responseJson);
                        }
                    }

                    @Override
                    public void onError(BaseResponse response) {
                        Logger.logTagged("fatal", "error : " + response);
                    }
                });
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Any exception from show() is ignored. The width is set after showing, so the dialog
        // spans the screen width and its height wraps the content.
        try {
            dialog.show();
        } catch (Exception e) {
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Each limit is shown by finding the first index whose value equals the Place's limit and
     * using the text at that index. If dataLimit equals the third entry of wifi_data_limits_int,
     * the third text is shown. With no match, the old text is left in place.
     */
    private void refreshView() {
        for (int i = 0; i < dataLimitValues.length; i++) {
            if (dataLimitValues[i] == sharedWifi.accessLimits.dataLimit){
                dataLimitText.setText(dataLimitTexts[i]);
                break;
            }
        }

        for (int i = 0; i < timeLimitValues.length; i++) {
            if (timeLimitValues[i] == sharedWifi.accessLimits.timeLimit){
                timeLimitText.setText(timeLimitTexts[i]);
                break;
            }
        }

        // With no display name the SSID is the only line and the secondary line is hidden;
        // otherwise the display name is primary and the SSID appears below it.
        if (TextUtils.isEmpty(sharedWifi.getDisplayName())){
            wifiNameText.setText(sharedWifi.getWifiSsid());
            wifiNameSecondaryText.setText(null);
            wifiNameSecondaryText.setVisibility(View.GONE);
        } else {
            wifiNameText.setText(sharedWifi.getDisplayName());
            wifiNameSecondaryText.setText(sharedWifi.getWifiSsid());
            wifiNameSecondaryText.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(sharedWifi.getCategory())){
            wifiCategoryText.setText(null);
            wifiCategoryText.setVisibility(View.GONE);
        } else {
            wifiCategoryText.setText(sharedWifi.getCategory());
            wifiCategoryText.setVisibility(View.VISIBLE);
        }

        // The sharing flag decides the status icon, text and colour, and which of the start, stop
        // and limits sections is visible: stop and limits while sharing, start otherwise.
        if (sharedWifi.isSharingWifi()) {
            statusIcon.setImageResource(R.drawable.ic_check_shared);
            statusText.setText(R.string.label_sharing_public_wifi);
            statusText.setTextColor(AppUtils.getColor(AppController.getInstance(), R.color.colorShared));
            startSharingLayout.setVisibility(View.GONE);
            stopSharingLayout.setVisibility(View.VISIBLE);
            limitsLayout.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setImageResource(R.drawable.ic_check_connected_error);
            statusText.setText(R.string.label_sharing_disabled);
            statusText.setTextColor(AppUtils.getColor(AppController.getInstance(), R.color.colorError));
            startSharingLayout.setVisibility(View.VISIBLE);
            stopSharingLayout.setVisibility(View.GONE);
            limitsLayout.setVisibility(View.GONE);
        }

        // The signal comes from the latest scan entry for this listing id. calculateSignalLevel
        // with 3 levels returns 0, 1 or 2, from weakest to strongest, each mapped to an icon. With
        // no scan entry a generic icon is shown.
        ScanResult scanResult = WifiClient.getInstance(AppController.getInstance()).getScanResultByBssid(sharedWifi.getListingId());
        if (scanResult != null){
            switch (WifiManager.calculateSignalLevel(scanResult.level, 3)) {
                case 2:
                    signalImage.setImageResource(R.drawable.ic_wifi_strong_no_lock);
                    break;
                case 1:
                    signalImage.setImageResource(R.drawable.ic_wifi_good_no_lock);
                    break;
                case 0:
                    signalImage.setImageResource(R.drawable.ic_wifi_poor_no_lock);
                    break;
                default:
                    break;
            }
        } else {
            signalImage.setImageResource(R.drawable.menu_ic_my_wifi);
        }
    }

    @Subscribe
    public void onEvent(DeviceLists w) {
    }

    /**
     * Each DeviceLists event reruns refreshView, which looks up the scan result again and so
     * updates the signal icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DeviceLists event) {
        Logger.logInfo("wifiScanCompletedEvent");
        if (getActivity() == null || !isAdded())
            return;

        refreshView();
    }

}
