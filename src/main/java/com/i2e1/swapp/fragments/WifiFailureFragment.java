/*
 * Shows one Wi-Fi connection problem, chosen by an integer failure reason in the fragment
 * arguments, with a matching image, message and action button, and runs the fix for that reason on
 * tap or, if asked, as soon as the view exists. A fix either reports success at once because the
 * condition already holds, or starts a system flow (Wi-Fi enable, permission request,
 * location-settings dialog, write-settings instruction screen) whose outcome comes back through
 * onRequestPermissionsResult or onActivityResult. Success reaches the host through
 * WifiFailureCallback. A GoogleApiClient connected in onCreate serves the location-settings check,
 * and the fragment stays registered on the EventBus from onCreate to onDestroy.
 */
package com.i2e1.swapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.support.PermissionUtils;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.SystemSettingsPermissionInstructionActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiFailureFragment extends Fragment {
    /**
     * Request code for the location permission dialog, matched again in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 300;
    /**
     * Every success path checks this for null, so if the host never calls setListener, a fixed
     * problem is simply not reported.
     */
    private WifiFailureCallback listener;
    /**
     * Reasons 1 to 7 are described by the case comments in updateUi; the value is read once in
     * onCreate and never changes afterwards.
     */
    private int failureReason;
    private ImageView failureImage;
    private TextView failureMessage;
    private TextView secondaryButton;
    private TextView actionText;
    /**
     * Built and connected in onCreate and used only by requestLocationSettings.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Request code for the system location-settings dialog, matched in onActivityResult.
     */
    private final int locationSettingsRequestCode = 301;

    /**
     * hasPermissions is always asked about both entries together, and a single requestPermissions
     * call asks for both.
     */
    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public void setListener(WifiFailureCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Registration here is paired with unregister in onDestroy, so the bus holds no reference
        // to a destroyed fragment.
        EventBus.getDefault().register(this);
        // Arguments must be set before the fragment is created, or getArguments returns null here;
        // without the key the reason defaults to 1, Wi-Fi disabled.
        failureReason = getArguments().getInt("extra_failure_reason", 1);
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@android.support.annotation.NonNull ConnectionResult connectionResult) {

                    }
                })
                .build();
        // connect() returns before the connection is made; the callbacks above take no action on
        // connect, suspension or failure.
        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        googleApiClient.disconnect();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_failure, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // Off unless the arguments set it, in which case the fix runs once without waiting for a
        // tap.
        boolean takeActionAuto = getArguments().getBoolean("extra_take_action_auto", false);
        if (takeActionAuto) {
            // reason 7 (write settings) is never started automatically
            if (failureReason != 7) {
                takeAction();
            }
        }
    }

    /**
     * onResolved reports fixes for Wi-Fi, location permission and location settings;
     * onSettingsGranted reports only the write-settings permission of reason 7.
     */
    public interface WifiFailureCallback {
        void onResolved();

        void onSettingsGranted();
    }

    private void bindViews(View view) {
        failureImage = (ImageView) view.findViewById(R.id.ivWifiFailure);
        failureMessage = (TextView) view.findViewById(R.id.tvWifiFailure);
        secondaryButton = (TextView) view.findViewById(R.id.btnActionSecondary);
        actionText = (TextView) view.findViewById(R.id.btnActionText);
        // The whole btnAction view takes the tap, while actionText is only the label inside it
        // that updateUi changes.
        view.findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeAction();
            }
        });
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The secondary button is visible only for reasons 2, 3 and 4, where it starts a
                // fresh network scan; if the client library is not initialised, only a stack trace
                // is printed.
                if (failureReason == 2 ||
                        failureReason == 3 ||
                        failureReason == 4) {
                    try {
                        WifiClient.getInstance(AppController.getInstance()).scanNetworks(false);
                    } catch (I2E1SdkNotInitializedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // updateUi runs last because it writes to the fields bound above.
        updateUi();
    }

    /**
     * A reason outside 1 to 7 matches no case, so the layout's default image and texts stay.
     */
    private void updateUi() {
        switch (failureReason) {
            case 1: // wifi disabled
                failureImage.setImageResource(R.drawable.ic_wifi_disabled);
                failureMessage.setText(R.string.message_wifi_is_disabled);
                secondaryButton.setVisibility(View.GONE);
                actionText.setText(R.string.label_enable_wifi);
                break;
            case 2: // no open network
                failureImage.setImageResource(R.drawable.ic_info_mark);
                failureMessage.setText(R.string.message_no_open_wifi_near_by);
                secondaryButton.setVisibility(View.VISIBLE);
                actionText.setText(R.string.label_find_wifi_on_map);
                break;
            case 3: // no open network after retry
                failureImage.setImageResource(R.drawable.ic_info_mark);
                failureMessage.setText(R.string.message_no_open_wifi_near_by_retried);
                secondaryButton.setVisibility(View.VISIBLE);
                actionText.setText(R.string.label_find_wifi_on_map);
                break;
            case 4: // no password protected network
                failureImage.setImageResource(R.drawable.ic_info_mark);
                failureMessage.setText(R.string.message_no_password_protected_wifi_near_by);
                secondaryButton.setVisibility(View.VISIBLE);
                actionText.setText(R.string.label_find_wifi_on_map);
                break;
            case 5: // location permission denied
                failureImage.setImageResource(R.drawable.ic_location_disabled);
                failureMessage.setText(R.string.message_require_location_permission);
                secondaryButton.setVisibility(View.GONE);
                actionText.setText(R.string.label_give_permission_caps);
                break;
            case 6: // location turned off
                failureImage.setImageResource(R.drawable.ic_location_disabled);
                failureMessage.setText(R.string.message_location_is_off);
                secondaryButton.setVisibility(View.GONE);
                actionText.setText(R.string.label_enable_location_caps);
                break;
            case 7: // write settings permission needed
                failureImage.setImageResource(R.drawable.ic_wifi_disabled);
                failureMessage.setText(R.string.message_hotspot_is_on_on_wifi);
                secondaryButton.setVisibility(View.GONE);
                actionText.setText(R.string.label_enable_wifi);
                break;
        }
    }

    private void takeAction() {
        switch (failureReason) {
            case 7:
                completeWriteSettings();
                break;
            case 1:
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Only WIFI_STATE_ENABLED counts as solved; in any other state, including while
                // Wi-Fi is still turning on, enabling is requested again and no callback is sent
                // from here.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    if (listener != null) {
                        listener.onResolved();
                    }
                } else {
                    WifiUtils.enableWifi(AppController.getInstance());
                }
                break;
            case 5:
                if (PermissionUtils.hasPermissions(AppController.getInstance(), locationPermissions)) {
                    if (listener != null) {
                        listener.onResolved();
                    }
                } else {
                    // The fragment's own requestPermissions is used so the result comes back to
                    // this fragment's onRequestPermissionsResult.
                    requestPermissions(locationPermissions, permissionRequestCode);
                }
                break;
            case 6:
                final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Below API 23 reason 6 is reported solved without any check; from API 23 only the
                // GPS provider is tested, so network-only location still opens the settings
                // dialog.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        requestLocationSettings();
                    } else if (listener != null) {
                        listener.onResolved();
                    }
                } else if (listener != null) {
                    listener.onResolved();
                }
                break;
            case 3:
            case 2:
            case 4:
                // Only a GetWifiListActivity host is closed with RESULT_OK and EXTRA_ACTION_MAP
                // true so its caller can show the map; in any other host the tap does nothing.
                if (getActivity() instanceof GetWifiListActivity) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ACTION_MAP", true);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                break;
        }
    }

    private void requestLocationSettings() {
        // High accuracy with a 30 s interval and 5 s fastest interval is the requirement the
        // device settings are checked against; no location updates are requested.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow makes the resolution dialog appear without a "never" choice.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                locationSettingsResult.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED acts: the system dialog is launched from the fragment
                // with code 301 so its result reaches onActivityResult here. SUCCESS does not call
                // onResolved, and other codes leave the screen unchanged.
                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:

                        break;
                    case CommonStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            startIntentSenderForResult(status.getResolution().getIntentSender(), locationSettingsRequestCode, null, 0, 0, 0, null);
                        } catch (Exception e) {
                            Logger.logTagged("onActivityResult", "WifiFailureFragment.requestLocationSettings failed : " + e);
                            if (isAdded())
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationSettingsRequestCode);
                        }
                        break;
                    default:

                        break;
                }
            }
        });
    }

    private void completeWriteSettings() {
        // When permission is already held the host is told at once; otherwise the instruction
        // screen was started and the answer arrives in onActivityResult under code 3000.
        if (checkWriteSettingsPermission()) {
            if (listener != null) {
                listener.onSettingsGranted();
            }
        }
    }

    private boolean checkWriteSettingsPermission() {
        boolean granted = true;
        // Below API 23 no write-settings permission is needed, so the result is always true there.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(getActivity())) {
            // 3000: request code for the write settings instruction screen
            startActivityForResult(new Intent(AppController.getInstance(), SystemSettingsPermissionInstructionActivity.class), 3000);
            granted = false;
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        Logger.logTagged("onActivityResult", "WifiFailureFragment.onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again rather than read from grantResults; if either is still
        // missing, nothing is reported and the screen stays.
        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.hasPermissions(AppController.getInstance(), locationPermissions)) {
                if (listener != null) {
                    listener.onResolved();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logTagged("onActivityResult", "WifiFailureFragment");
        // resultCode is not used: each case checks the real device state, so a setting turned on
        // by any route counts.
        switch (requestCode) {
            case locationSettingsRequestCode:
                final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider counts, the same test takeAction uses for reason 6.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (listener != null) {
                        listener.onResolved();
                    }
                }
                break;
            case 3000:
                // canWrite is checked again because returning from the instruction screen does not
                // by itself mean the permission was granted.
                if (Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(getActivity())) {
                    if (listener != null) {
                        listener.onSettingsGranted();
                    }
                }
                break;
        }
    }

    @Subscribe
    public void onEvent(SessionMarker marker) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker marker) {
    }
}
