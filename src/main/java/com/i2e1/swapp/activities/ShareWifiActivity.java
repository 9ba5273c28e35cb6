/*
 * Lets the user share a scanned Wi-Fi network by proving its password: the SSID, BSSID and
 * capabilities come from the launching intent, the password is checked locally, and WifiClient is
 * asked to join the network. Connection results arrive as ConnectionInfo events on EventBus. On a
 * confirmed connection the password is encrypted with a random IV and a stored secret, then sent
 * with the current location in a ShareWifiRequest; success is recorded in the local database and
 * ends in an animated confirmation. Meanwhile Play services location settings, the fused provider
 * and LocationManager keep currentLocation up to date. setStatusMessage is the one place that
 * switches the form between its busy and editable states.
 */
package com.i2e1.swapp.activities;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.ShareWifiRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.WifiShareUpdatedEvent;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.KeyStoreCrypto;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontCheckBox;
import com.i2e1.swapp.widget.CustomFontTextView;

import java.security.SecureRandom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareWifiActivity extends BaseActivity {

    /**
     * Built and connected in setupGoogleApi, used by the location settings check in
     * requestLocationSettings, and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Animated tick shown in the success popup; created in initViews and started by
     * showSuccessAnimation.
     */
    private AnimatedVectorDrawableCompat successIcon;
    /**
     * Parts of the success popup that showSuccessAnimation resets, animates and hides again.
     */
    private View successMessageView, successBackground;
    private View successTick, successPopup;
    private TextView successTitle;

    /**
     * connectFailedReason is the single status line used for both progress and error messages;
     * setStatusMessage picks its colour.
     */
    private TextView ssidText, connectFailedReason;
    private CustomFontTextView connectButtonText;
    private EditText passwordField, confirmPasswordField;
    private CustomFontCheckBox passwordProtectedCheckBox;

    private CardView connectButton;
    private ProgressBar progressBar;

    /**
     * Target network read once in onCreate; ssid is also the key that onEventMainThread uses to
     * pick out events for this network.
     */
    private String ssid, bssid, capabilities;
    /**
     * Password that passed validation, kept so that the asynchronous CONNECTED event can hand the
     * same value to shareNetwork.
     */
    private String pendingPassword = "";

    /**
     * Seeded in setupGoogleApi and overwritten by every fix through setCurrentLocation;
     * shareNetwork reads it when the connection succeeds.
     */
    private LatLng currentLocation;
    /**
     * Set only when fetchCurrentLocation falls back to LocationManager updates, so that onDestroy
     * can unregister that listener.
     */
    private LocationListener activeLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_wifi);

        // A full ScanResult extra takes priority; the three separate string extras are read only
        // when it is absent.
        ScanResult scanResult = getIntent().getParcelableExtra("extra_scan_result");
        if (scanResult != null) {
            ssid = scanResult.SSID;
            bssid = scanResult.BSSID;
            capabilities = scanResult.capabilities;
        } else {
            ssid = getIntent().getStringExtra("extra_ssid");
            bssid = getIntent().getStringExtra("extra_bssid");
            capabilities = getIntent().getStringExtra("extra_capabilities");
        }

        // Only ssid and bssid are required; capabilities may be null. Returning right after finish
        // keeps initViews from running, and initViews needs ssid to be non-null for ssid.length().
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
            AppUtils.showToast(AppController.getInstance(), "Network not found");
            finish();
            return;
        }

        initViews();
        setupGoogleApi();
    }

    private void setupGoogleApi() {
        // The connection callbacks only log, so nothing waits for onConnected before location work
        // starts below.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle arg0) {
                        Logger.logTagged("fatal", "GoogleApiClient onConnected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Logger.logTagged("fatal", "GoogleApiClient onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Logger.logTagged("fatal", "GoogleApiClient onConnectionFailed");
                    }
                }).build();

        googleApiClient.connect();

        // Passes a (0,0) LatLng to AppController.resolveLocation and stores whatever comes back,
        // so currentLocation holds a value before any new fix arrives.
        LatLng latLng = AppController.resolveLocation(new LatLng(0, 0));
        setCurrentLocation(latLng.latitude, latLng.longitude);

        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager or with GPS on, it fetches a location right away; otherwise it
        // first asks the user to turn location on.
        if (mlocManager == null || mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            fetchCurrentLocation();
        else
            requestLocationSettings();
    }

    private void requestLocationSettings() {
        // High accuracy, a 30 s interval and a 5 s fastest interval; this request only describes
        // the need for the settings check and is not used to subscribe to updates here.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        // The callback runs asynchronously; until it fires, the seeded location stays in place.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // SUCCESS fetches right away. RESOLUTION_REQUIRED shows the system dialog under
                // request code 101, whose answer comes back to onActivityResult. Any other code is
                // ignored and leaves the seeded location.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        fetchCurrentLocation();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(ShareWifiActivity.this, 101);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 101 must match the request code passed to startResolutionForResult in
            // requestLocationSettings.
            case 101:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // fetchCurrentLocation is posted to run on the main thread after a
                            // delay of 1000 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchCurrentLocation();
                                }
                            }, 1000);
                        }
                        break;
                    // Declining keeps currentLocation at the seeded value from setupGoogleApi.
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void initViews() {

        setupToolbar();

        successPopup = findViewById(R.id.rlSuccessPopup);

        // If setting the animated drawable throws, the static success icon is used instead.
        successIcon = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_login_success_animating);
        try {
            ((ImageView) findViewById(R.id.ivAnimating)).setImageDrawable(successIcon);
        } catch (Exception e) {
            ((ImageView) findViewById(R.id.ivAnimating)).setImageResource(R.drawable.ic_login_success);
        }

        successMessageView = findViewById(R.id.llSuccessMessageView);
        successTick = findViewById(R.id.llSuccessDialogTick);
        successBackground = findViewById(R.id.viewSuccessBackground);
        successTitle = (TextView) findViewById(R.id.tvSuccessPopTitle);

        ssidText = (TextView) findViewById(R.id.tvSsid);
        // The colour span covers ssid.length() characters starting at offset 6, so it only lines
        // up if the formatted label puts the name at index 6. For example, an ssid of "Cafe"
        // colours characters 6 to 10. An end past the text length makes setSpan throw.
        String ext = getString(R.string.label_sharing_public_wifi_name, ssid);
        Spannable spannable = new SpannableString(ext);
        spannable.setSpan(new ForegroundColorSpan(AppUtils.getColor(this, R.color.colorPrimary)), 6, 6 + ssid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssidText.setText(spannable);

        connectButtonText = (CustomFontTextView) findViewById(R.id.btnConnectTxt);

        connectFailedReason = (TextView) findViewById(R.id.tvConnectFailedReason);
        // Made visible at start-up; the text watcher below hides it again as soon as the user
        // types.
        connectFailedReason.setVisibility(View.VISIBLE);

        passwordField = (EditText) findViewById(R.id.etPassword);
        // Moves the cursor after any prefilled text; the same is done for the confirm field.
        passwordField.setSelection(passwordField.length());

        confirmPasswordField = (EditText) findViewById(R.id.etConfirmPassword);
        confirmPasswordField.setSelection(confirmPasswordField.length());

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // MULTIPLY tints the indeterminate spinner with the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        passwordProtectedCheckBox = (CustomFontCheckBox) findViewById(R.id.checkboxPasswordProtected);

        connectButton = (CardView) findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });

        // Shared by both password fields: any edit hides a visible status or error line, so an old
        // message never sits next to changed input.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The null check guards against edits that arrive before connectFailedReason is
                // assigned.
                if (connectFailedReason != null && connectFailedReason.getVisibility() == View.VISIBLE) {
                    connectFailedReason.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        passwordField.addTextChangedListener(textWatcher);
        confirmPasswordField.addTextChangedListener(textWatcher);

    }


    private void onConnectClicked() {

        // Checks run in order and the first failing rule sets the message: empty, shorter than 8,
        // longer than 63, confirm mismatch, then the unchecked box. For example, "abc123" fails
        // the lower limit and a 70-character password fails the upper limit. The 8 to 63 range is
        // the WPA passphrase length.
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            setStatusMessage(getString(R.string.label_enter_password), false);
        } else if (password.length() < 8) {
            setStatusMessage(getString(R.string.message_password_lower_limit), false);
        } else if (password.length() > 63) {
            setStatusMessage(getString(R.string.message_password_upper_limit), false);
        } else {
            String confirmPassword = confirmPasswordField.getText().toString();
            // An empty confirmation counts as a mismatch even though the password itself is
            // already known to be non-empty here.
            if (TextUtils.isEmpty(confirmPassword) || !confirmPassword.equals(password)) {
                setStatusMessage(getString(R.string.message_password_mismatch_error), false);
            } else {
                // The checkbox works as a required consent; sharing cannot start until it is
                // ticked.
                if (!passwordProtectedCheckBox.isChecked()) {
                    setStatusMessage(getString(R.string.message_accept_terms), false);
                } else {
                    // Stored before connecting because the outcome comes back later through
                    // onEventMainThread, which passes this field to shareNetwork.
                    pendingPassword = password;
                    connectToNetwork(pendingPassword);
                }
            }
        }
    }

    private void connectToNetwork(String password) {
        // Connecting only goes ahead when WifiUtils reports that the saved profile for ssid was
        // removed; otherwise the user is sent to forget it manually.
        if (WifiUtils.removeSavedNetwork(this, ssid, true)) {
            try {
                // The in-progress state disables both fields, the checkbox and the button, so no
                // second connect can start while this one is running.
                setStatusMessage(getString(R.string.message_authenticating_password), true);

                // Registering before requestConnection means the subscriber is already listening
                // when the first ConnectionInfo event is posted.
                EventBus.getDefault().register(this);

                WifiClient.getInstance(AppController.getInstance())
                        .requestConnection(ssid, bssid, capabilities, password, null, false);
            } catch (I2E1SdkNotInitializedException e) {
                // If the SDK is not initialised, the form goes back to its editable state with the
                // generic error message.
                e.printStackTrace();
                setStatusMessage(getString(R.string.message_unknown_error), false);
            }

        } else {
            showForgetNetworkDialog();
        }
    }

    /**
     * An empty subscriber on the posting thread; all real handling is in onEventMainThread.
     */
    @Subscribe
    public void onEvent(ConnectionInfo event) {
    }

    /**
     * Runs on the main thread, so it can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo event) {

        Logger.logTagged("fatal", "I2E1ConnectionStatusChangedEvent " + event.getName());
        Logger.logTagged("fatal", "I2E1ConnectionStatusChangedEvent " + event.getStatus() + " " + event.getMessage());

        // Events with an empty name, or for a different SSID, are ignored and the subscription
        // stays active.
        if (!TextUtils.isEmpty(event.getName())) {
            if (ssid.equals(event.getName())) {
                // Each final outcome unregisters first, so later events for this network no longer
                // reach the activity. CONNECTED goes on to the share with the validated password
                // and the latest coordinates.
                if (event.getStatus() == WifiClient.ConnectionStatus.CONNECTED) {
                    EventBus.getDefault().unregister(this);
                    shareNetwork(bssid, ssid, pendingPassword, currentLocation.latitude, currentLocation.longitude);
                } else if (event.getStatus() == WifiClient.ConnectionStatus.AUTHENTICATION_FAILED) {
                    EventBus.getDefault().unregister(this);
                    setStatusMessage(getString(R.string.message_incorrect_password), false);
                } else if (event.getStatus() == WifiClient.ConnectionStatus.FAILED || event.getStatus() == WifiClient.ConnectionStatus.UNKNOWN) {
                    EventBus.getDefault().unregister(this);
                    setStatusMessage(getString(R.string.message_unknown_error), false);
                } else if (event.getStatus() == WifiClient.ConnectionStatus.DISCONNECTED) {
                    EventBus.getDefault().unregister(this);
                    onConnectClicked();
                }
            }
        }
    }

    private void showForgetNetworkDialog() {
        // Shown when the saved profile for ssid could not be removed, so the user can forget it in
        // system settings and try again.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this, R.style.AppCompatAlertDialogStyle4);
        final View alertView = getLayoutInflater().inflate(
                R.layout.dialog_forget_network, null);
        builder.setView(alertView);
        builder.setCancelable(true);

        final android.support.v7.app.AlertDialog dialog = builder.create();

        TextView titleView = (TextView) alertView.findViewById(R.id.forgetTitle);

        String titleStr = getString(R.string.message_forget_network, ssid);
        Spannable spannable = new SpannableString(titleStr);
        // As with the toolbar label, the span assumes the formatted title puts ssid at character
        // offset 34. For example, "Cafe" colours characters 34 to 38.
        spannable.setSpan(new ForegroundColorSpan(AppUtils.getColor(this, R.color.colorPrimary)), 34, 34 + ssid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(spannable);

        alertView.findViewById(R.id.btnOkay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi picker. NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS
                // keep the picker out of this app's back stack and out of the recents list.
                Intent myWifiSettings = new Intent();
                myWifiSettings.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                myWifiSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myWifiSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                myWifiSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(myWifiSettings);
                dialog.dismiss();
            }
        });

        alertView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The animated failure icon is only set on Lollipop and later; older versions show
        // whatever the layout defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_login_failed_animating);
            ((ImageView) alertView.findViewById(R.id.ivAnimating)).setImageDrawable(drawable);
            drawable.start();
        }

        // Any exception while showing the dialog is swallowed, and the window sizing below still
        // runs.
        try {
            dialog.show();
        } catch (Exception e) {

        }


        // Copies the current window attributes and then overrides only the size, giving a
        // full-width dialog whose height fits its content.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    private void setupToolbar() {
        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Get a support ActionBar corresponding to this toolbar and enable the Up button
        getSupportActionBar().setTitle(getString(R.string.label_wifi_password));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar Up button closes this screen without any result.
            case android.R.id.home:
                // Back button
                finish();
                result = true;
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Central state switch: true shows the message in the accent colour with the spinner and locks
     * every input; false shows it in the error colour and unlocks everything. Every failure path
     * calls it with false so the user can try again.
     */
    private void setStatusMessage(String message, boolean inProgress) {
        connectFailedReason.setVisibility(View.VISIBLE);
        connectFailedReason.setText(message);
        if (inProgress) {
            connectFailedReason.setTextColor(AppUtils.getColor(this, R.color.colorAccent));
            connectButtonText.setBackgroundResource(R.color.secondary_text_light);
            progressBar.setVisibility(View.VISIBLE);
            passwordField.setEnabled(false);
            confirmPasswordField.setEnabled(false);
            passwordProtectedCheckBox.setEnabled(false);
            connectButton.setEnabled(false);
        } else {
            connectFailedReason.setTextColor(AppUtils.getColor(this, R.color.colorError));
            connectButtonText.setBackgroundResource(R.color.colorPrimary);
            progressBar.setVisibility(View.GONE);
            passwordField.setEnabled(true);
            confirmPasswordField.setEnabled(true);
            passwordProtectedCheckBox.setEnabled(true);
            connectButton.setEnabled(true);
        }
    }

    /**
     * Runs in two stages: key initialisation off the main thread, then encryption and the network
     * request in onPostExecute on the main thread.
     */
    private void shareNetwork(final String macAddress, final String ssid, final String password, final double latitude, final double longitude) {
        new AsyncTask<Void, Void, String>(){

            protected void onPreExecute() {
                setStatusMessage(getString(R.string.message_validating_security), true);
            }

            @Override
            protected String doInBackground(Void... params) {
                String initSecurityResponse;
                try {
                    // Key setup runs in the background and its outcome is turned into the string
                    // "YES" or "NO"; any exception counts as "NO".
                    AppController.settings.initKey();
                    initSecurityResponse = "YES";
                } catch (Exception e) {
                    e.printStackTrace();
                    initSecurityResponse = "NO";
                }
                return initSecurityResponse;
            }

            protected void onPostExecute(String initSecurityResponse) {

                // Only "YES" goes on to encryption; "NO" shows the generic error.
                if ("YES".equals(initSecurityResponse)) {
                    try {
                        // A new 16-byte random IV is made for each share and sent in the clear in
                        // front of the ciphertext.
                        byte[] password_keystore_iv = new byte[16];
                        SecureRandom random = new SecureRandom();
                        random.nextBytes(password_keystore_iv);
                        // getBytes() uses the platform default charset to turn the password into
                        // plaintext bytes.
                        byte[] password_bytes = password.getBytes();
                        // The stored value is decrypted to a byte array; fewer than 16 bytes turns
                        // sharing off with the share-disabled message instead of an error.
                        byte[] secret = AppController.settings.decryptBase64(appSettings.getStoredValue());
                        if (secret.length >= 16) {

                            setStatusMessage(getString(R.string.message_connecting_network), true);

                            // The decrypted secret is itself Base64 text, and decoding it gives
                            // the key material passed to aesEncrypt.
                            byte[] algoSpecAndSecretEncoded = Base64.decode(secret, Base64.DEFAULT);
                            // Wire format is Base64(IV) + "#" + Base64(ciphertext), both without
                            // line breaks. The 16-byte IV always encodes to 24 characters, so the
                            // "#" sits at index 24.
                            final String encodedString = Base64.encodeToString(password_keystore_iv, Base64.NO_WRAP) + "#" +
                                    Base64.encodeToString(KeyStoreCrypto.aesEncrypt(password_bytes, algoSpecAndSecretEncoded, password_keystore_iv), Base64.NO_WRAP);

                            ShareWifiRequest request = new ShareWifiRequest(macAddress, ssid, encodedString, latitude, longitude);
                            // The callback is given this activity, and its handlers update this
                            // activity's views.
                            connectionPollerOn.sendRequest(ShareWifiActivity.this, request, new ResponseCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    BaseResponse baseResponse = ResponseParser.parse("ShareWifiLinqParam", response);
                                    // Status 0 means the share was accepted; the network is then
                                    // recorded locally before the UI reports success.
                                    if (baseResponse.status == 0) {

                                        LocalDatabaseUtils mLocalDatabaseUtils = LocalDatabaseUtils.getInstance(AppController.getInstance());
                                        // Reuses the stored Place for this BSSID when there is
                                        // one, so sharing again updates that entry instead of
                                        // adding another.
                                        Place place = mLocalDatabaseUtils.getSharedMarker(macAddress);
                                        if (place == null)
                                            place = new Place();

                                        place.setListingId(macAddress);
                                        place.setWifiSsid(ssid);
                                        place.setLatitude(latitude);
                                        place.setLongitude(longitude);
                                        // The locally stored password is the same IV#ciphertext
                                        // string that was sent, not the plain password.
                                        place.setPassword(encodedString);
                                        place.setActive(true);
                                        place.setType(ShopCategory.LINQ.getCode());

                                        // The same Place is written both as a shared marker and,
                                        // through the ListingMarker cast, as a general map marker;
                                        // the cast needs Place to be a ListingMarker.
                                        mLocalDatabaseUtils.insertSharedMarker(place);
                                        mLocalDatabaseUtils.insertMarker((ListingMarker) place);

                                        // Listeners get a WifiShareUpdatedEvent, and the caller's
                                        // result is set to OK with EXTRA_SHARE_SUCCESS true before
                                        // the animation starts.
                                        EventBus.getDefault().post(new WifiShareUpdatedEvent());
                                        setResult(RESULT_OK, new Intent().putExtra("EXTRA_SHARE_SUCCESS", true));

                                        showSuccessAnimation();

                                    } else if (baseResponse.status == 1 && "WIFI_ALREADY_SHARED".equals(baseResponse.message)) {
                                        setStatusMessage(getString(R.string.message_wifi_already_shared), false);
                                    } else {
                                        setStatusMessage(getString(R.string.message_unknown_error), false);
                                    }
                                }

                                @Override
                                public void onError(BaseResponse errorResponse) {
                                    Logger.logTagged("fatal", "error : " + errorResponse);
                                    setStatusMessage(getString(R.string.message_unknown_error), false);
                                }
                            });
                        } else {
                            setStatusMessage(getString(R.string.message_share_disabled), false);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        setStatusMessage(getString(R.string.message_unknown_error), false);
                    }
                } else {
                    setStatusMessage(getString(R.string.message_unknown_error), false);
                }
            }


        }.execute();


    }

    private void showSuccessAnimation() {

        // Returns early while the popup is already visible, so a second success cannot restart the
        // sequence.
        if (successPopup.getVisibility() == View.VISIBLE)
            return;

        successTitle.setText(R.string.message_share_success);
        successMessageView.setVisibility(View.VISIBLE);
        // Clears animations and resets scale, translation and alpha left over from an earlier run,
        // so each run starts from full size in place.
        successMessageView.clearAnimation();
        successTick.setVisibility(View.VISIBLE);
        successTick.clearAnimation();
        successBackground.setVisibility(View.VISIBLE);
        successBackground.clearAnimation();

        successTick.setScaleX(1f);
        successTick.setScaleY(1f);
        successTick.setTranslationX(0f);
        successTick.setTranslationY(0f);
        successBackground.setAlpha(1f);

        successPopup.setVisibility(View.VISIBLE);
        successIcon.start();

        // The tick is held on screen for 1500 ms before the zoom-out starts; any exception in the
        // sequence is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {

                    Animation zoomAnimation = AnimationUtils.loadAnimation(ShareWifiActivity.this, R.anim.zoom_out_to_bottom);
                    zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // When the zoom ends, the background fades out over 140 ms while the
                            // tick is measured for its exit.
                            successBackground.animate().alpha(0).setDuration(140);
                            int[] coordinates = new int[2];
                            successTick.getLocationOnScreen(coordinates);

                            // Only with internet available does the tick shrink away and the
                            // activity finish; otherwise the popup is just hidden and the user
                            // stays on this screen.
                            if (WifiClient.getInstance(AppController.getInstance()).getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                                // Shrinks the tick to 20% and moves it down by its own screen y
                                // plus half its height over 150 ms. For example, y = 800 and
                                // height = 200 give a translationY of 900, which takes it off the
                                // bottom.
                                successTick.animate().scaleX(0.2f).scaleY(0.2f).translationY(coordinates[1] + (successTick.getHeight() / 2)).setDuration(150).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Hides the popup and sets its parts back to visible, so
                                        // the next showSuccessAnimation starts from a known state,
                                        // then closes the activity.
                                        successPopup.setVisibility(View.GONE);
                                        successMessageView.setVisibility(View.VISIBLE);
                                        successTick.setVisibility(View.VISIBLE);
                                        successBackground.setVisibility(View.VISIBLE);

                                        finish();

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                            } else {
                                successPopup.setVisibility(View.GONE);
                                successMessageView.setVisibility(View.VISIBLE);
                                successTick.setVisibility(View.VISIBLE);
                                successBackground.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    successMessageView.clearAnimation();
                    successMessageView.startAnimation(zoomAnimation);
                } catch (Exception e) {
                }

            }
        }, 1500);
    }

    /**
     * synchronized because fixes can arrive from several callbacks; each call replaces
     * currentLocation with a new LatLng and never changes the old one.
     */
    private synchronized void setCurrentLocation(double latitude, double longitude) {
        currentLocation = new LatLng(latitude, longitude);
        Logger.logTagged("fatal", "setCurrentLocation  latitude : " + currentLocation.latitude + " longitude : " + currentLocation.longitude);
    }

    private void fetchCurrentLocation() {
        Logger.logTagged("fatal", "initCurrentLocation");
        // Fine or coarse permission is enough; without either, nothing happens and the seeded
        // location stays.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.logTagged("fatal", "initCurrentLocation after permission check");

            // Get last known recent location.
            Task<Location> mLastLocationTask = LocationServices.getFusedLocationProviderClient(this).getLastLocation();
            // Note that this can be NULL if last location isn't already known.

            mLastLocationTask.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {

                    Logger.logTagged("fatal", "OnSuccessListener : " + (location == null ? "null" : location.toString()));

                    // A cached last fix is both saved app-wide through AppController.cacheLocation
                    // and used for this screen.
                    if (location != null) {
                        AppController.cacheLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                        setCurrentLocation(location.getLatitude(), location.getLongitude());
                    } else {
                        Logger.logTagged("fatal", "initCurrentLocation LocationManager");
                        // Acquire a reference to the system Location Manager
                        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                        // Define a listener that responds to location updates
                        LocationListener locationListener = new LocationListener() {
                            public void onLocationChanged(Location location) {
                                Logger.logTagged("fatal", "initCurrentLocation LocationManager onLocationChanged");
                                if (locationManager != null)
                                    locationManager.removeUpdates(this);
                                AppController.cacheLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                                setCurrentLocation(location.getLatitude(), location.getLongitude());
                            }

                            public void onStatusChanged(String provider, int status, Bundle extras) {
                                Logger.logTagged("fatal", "initCurrentLocation LocationManager onStatusChnaged");
                            }

                            public void onProviderEnabled(String provider) {
                                Logger.logTagged("fatal", "initCurrentLocation LocationManager onProviderEnabled");
                            }

                            public void onProviderDisabled(String provider) {
                                Logger.logTagged("fatal", "initCurrentLocation LocationManager onProviderDisabled");
                            }
                        };

                        // Kept so that onDestroy can remove the registration if no fix arrived
                        // before the screen closed.
                        activeLocationListener = locationListener;

                        // Register the listener with the Location Manager to receive location updates
                        if ((ActivityCompat.checkSelfPermission(ShareWifiActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(ShareWifiActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && locationManager != null && locationManager.getAllProviders() != null) {
                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                try {
                                    // A minimum time and distance of 0 ask for updates as often as
                                    // possible; a failure on one provider is logged and does not
                                    // stop the other.
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // GPS is registered with the same listener, so the first fix from
                            // either provider ends both subscriptions.
                            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                try {
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Logger.logTagged("fatal", "OnFailureListener");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the EventBus subscription that connectToNetwork may have left open, so events no
        // longer reach a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (googleApiClient != null)
            googleApiClient.disconnect();
        // Stops any LocationManager updates that fetchCurrentLocation started and that never got a
        // fix to remove themselves.
        if (activeLocationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                locationManager.removeUpdates(activeLocationListener);
        }
    }

}
