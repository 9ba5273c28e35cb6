/*
 * Hosts a four-tab home screen whose tabs are fragments tracked in a stack of label strings. It
 * also shows a connection-success popup and a status icon on the myLinq tab, both following the
 * shared WifiClient's connection and internet state. onCreate builds the views, settles
 * captive-portal sign-in state, routes notification and web-link extras to other screens, then
 * strips those extras. Checking a radio button drives showTab, which adds or reveals a fragment
 * and moves its label to the top of tabStack; back and Up pop that stack. Results from child
 * activities and EventBus events switch tabs, forward intents to the find-and-connect fragment, or
 * play the success animation.
 */
package com.i2e1.swapp.activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.DevicePair;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.PermissionUtils;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.types.FeatureType;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUpdateChecker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.fragments.FindAndConnectFragment;
import com.i2e1.swapp.fragments.HomeMapFragment;
import com.i2e1.swapp.fragments.MeFragment;
import com.i2e1.swapp.fragments.SettingsFragment;
import com.i2e1.swapp.services.ContentKey;
import com.i2e1.swapp.stub.StubFour;
import com.i2e1.swapp.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityWithTabs extends AppCompatActivity {

    private Toolbar toolbar;
    private View container;
    private RadioGroup tabGroup;
    /**
     * selectedTabId is the radio id whose fragment is on screen and starts at 0. previousTabId
     * copies the old selectedTabId on each applied change, so it stays 0 through the first change.
     * While it is 0, the paused guard in the tab listener lets changes through.
     */
    public int selectedTabId;
    public int previousTabId;
    private View successPopup;
    private AnimatedVectorDrawableCompat successAnimation;
    private View successMessageView;
    private View successTickView;
    private View successBackground;
    private TextView successTitle;
    private ImageView myLinqStatusIcon;
    /**
     * Labels of tab fragments, with the last element as the one currently shown. showExistingTab
     * and addTabFragment remove a label before appending it, so each label appears at most once.
     * The list is saved in onSaveInstanceState and restored in onCreate under EXTRA_TAB_STACK.
     */
    private ArrayList<String> tabStack;
    /**
     * Checked in onRequestPermissionsResult for request code 191 before retrying auto-connect.
     */
    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so it holds whatever the most recent onCreate (true) or onDestroy (false) of any
     * instance of this activity set.
     */
    public static boolean isAlive = false;
    /**
     * True between onPause and onResume. The tab listener uses it to refuse tab changes, and the
     * DevicePair handler uses it to skip the popup animation.
     */
    public boolean isPaused = false;

    /**
     * These four labels serve as fragment tags, tabStack entries and case labels. The switches in
     * addTabFragment and popTab compile only because each is a final String initialised with a
     * literal, which makes it a constant expression.
     */
    private final String homeLabel = "LABEL_HOME";
    private final String myLinqLabel = "LABEL_MY_LINQ";
    private final String findAndConnectLabel = "LABEL_FIND_AND_CONNECT";
    private final String moreLabel = "LABEL_MORE";
    /**
     * Intent waiting for the find-and-connect fragment. It is set by forwardIntentToFindAndConnect
     * and consumed by the next addTabFragment or showExistingTab call. That call clears it
     * whichever tab it shows, but only hands it over when the tab is the find-and-connect
     * fragment.
     */
    private Intent pendingIntent = null;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_tabs);
        tabStack = new ArrayList<>();
        // The stack must be restored before initViews. The initial tabGroup.check there runs
        // showTab, which hides the fragment named by the top of this stack and finds fragments the
        // FragmentManager has already restored by tag.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_TAB_STACK")) {
            tabStack = savedInstanceState.getStringArrayList("EXTRA_TAB_STACK");
        }
        // Registered before any event can be needed and unregistered in onDestroy; the @Subscribe
        // methods at the end of the class receive ConnectionInfo, StubFour and DevicePair posts.
        EventBus.getDefault().register(this);
        isAlive = true;
        initViews();

        if (getIntent().hasExtra("EXTRA_SHOW_VERIFIED_USER_SNACKBAR")
                && getIntent().getBooleanExtra("EXTRA_SHOW_VERIFIED_USER_SNACKBAR", false)) {
            // Both the hasExtra test and a true value are required, so an extra explicitly set to
            // false shows nothing.
            Snackbar.make(findViewById(R.id.activityCoordinatorLayout), "Mobile number is already verified", Snackbar.LENGTH_LONG).show();
        }

        // Only a connected network without confirmed internet is handled. A captive portal records
        // SIGNING_IN if a network login is already under way. Otherwise it records SIGN_IN_FAILED
        // and, if the auto-connect flag is set, starts handleSignIn.
        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED &&
                WifiClient.getInstance(AppController.getInstance()).getInternetStatus() != WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
            if (WifiClient.getInstance(AppController.getInstance()).getInternetStatus() == WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND) {
                if (WifiClient.getInstance(AppController.getInstance()).isTryingNetworkLogin())
                    WifiClient.getInstance(AppController.getInstance())
                            .setAutoConnectionStatus(
                                    WifiClient.WifiState.SIGNING_IN,
                                    "MainActivityWithTabsStatus");
                else {
                    WifiClient.getInstance(AppController.getInstance())
                            .setAutoConnectionStatus(
                                    WifiClient.WifiState.SIGN_IN_FAILED,
                                    "MainActivityWithTabsStatus");
                    if (WifiClient.getInstance(AppController.getInstance()).isAutoConnectFlag())
                        WifiClient.getInstance(AppController.getInstance()).handleSignIn();
                }
            }
        }
        // The flag is cleared after the check above whatever its value, so a later onCreate calls
        // handleSignIn only if something sets the flag again.
        WifiClient.getInstance(AppController.getInstance()).setAutoConnectFlag(false);
        try {
            // Runs once after the first layout pass, because it unregisters itself at the end. Any
            // exception from registering it is ignored.
            myLinqStatusIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // While the hotspot is in any state other than disabled, unknown or disabling,
                    // the icon is hidden regardless of Wi-Fi state.
                    if (HotspotSessionManager.getInstance(AppController.getInstance()).getState() != HotspotSessionManager.HotspotState.HOTSPOT_DISABLED &&
                            HotspotSessionManager.getInstance(AppController.getInstance()).getState() != HotspotSessionManager.HotspotState.UNKNOWN &&
                            HotspotSessionManager.getInstance(AppController.getInstance()).getState() != HotspotSessionManager.HotspotState.DISABLING_HOTSPOT) {
                        myLinqStatusIcon.setVisibility(View.GONE);
                    } else {
                        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.DISCONNECTED
                                || WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.UNKNOWN) {
                            myLinqStatusIcon.setVisibility(View.GONE);
                        } else if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
                            // On a connected network, a captive portal or failed reachability
                            // shows the error mark. Available internet shows the tick, unless the
                            // success popup is visible, since that popup's animation reveals the
                            // icon itself. Any other internet status hides the icon.
                            switch (WifiClient.getInstance(AppController.getInstance()).getInternetStatus()) {
                                case CAPTIVE_PORTAL_FOUND:
                                case NO_INTERNET_REACHABILITY:
                                    myLinqStatusIcon.setImageResource(R.drawable.ic_error_mark_white_stroke);
                                    myLinqStatusIcon.setVisibility(View.VISIBLE);
                                    break;
                                case INTERNET_IS_AVAILABLE:
                                    if (successPopup.getVisibility() != View.VISIBLE) {
                                        myLinqStatusIcon.setImageResource(R.drawable.ic_check_round_accent);
                                        myLinqStatusIcon.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                default:
                                    myLinqStatusIcon.setVisibility(View.GONE);
                                    break;
                            }
                        } else {
                            myLinqStatusIcon.setVisibility(View.GONE);
                        }
                    }
                    // The listener-removal method was renamed at API 16, so older devices call the
                    // earlier name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        myLinqStatusIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        myLinqStatusIcon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } catch (Exception e) {
        }

        // FeatureType.fromCode maps the notification-type extra, defaulting to 0 when absent, to
        // the action taken. The literal "EXTRA_NOTIFICATION_TYPE" extra read inside the OTHERS
        // case is a separate key.
        switch (FeatureType.fromCode(getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0))) {
            case OTHERS:
                // OTHERS branch: with the hotspot active, type 2 selects the find-and-connect tab.
                // On a non-disconnected, non-unknown network, type 1 opens MyWifiActivity and a
                // web-link entry opens the Wi-Fi list. Otherwise a web link opens the list for a
                // result, and a tap-to-connect notification starts auto-connect.
                if (HotspotSessionManager.getInstance(MainActivityWithTabs.this).getState() != HotspotSessionManager.HotspotState.HOTSPOT_DISABLED &&
                        HotspotSessionManager.getInstance(MainActivityWithTabs.this).getState() != HotspotSessionManager.HotspotState.UNKNOWN &&
                        HotspotSessionManager.getInstance(MainActivityWithTabs.this).getState() != HotspotSessionManager.HotspotState.DISABLING_HOTSPOT) {
                    if (getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0) == 2) {
                        tabGroup.check(R.id.rbFindAndConnect);
                    }
                } else if (WifiClient.getInstance(MainActivityWithTabs.this).getConnectionStatus() != WifiClient.ConnectionStatus.DISCONNECTED
                        && WifiClient.getInstance(MainActivityWithTabs.this).getConnectionStatus() != WifiClient.ConnectionStatus.UNKNOWN) {
                    if (getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0) == 1) {
                        startActivity(new Intent(MainActivityWithTabs.this, MyWifiActivity.class));
                    }
                    if (getIntent().getBooleanExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", false)) {
                        Logger.logInfo("EXTRA_ENTRY_POINT_IS_WEB_LINK1~~~");
                        // In this connected branch the list is started without a result and also
                        // receives the notification type; both the MyWifiActivity and list
                        // launches can happen for one intent.
                        final Intent getWiFiIntent = new Intent(MainActivityWithTabs.this, GetWifiListActivity.class);
                        getWiFiIntent.putExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", true);
                        getWiFiIntent.putExtra("EXTRA_IS_LINK_CORRECT", getIntent().getBooleanExtra("EXTRA_IS_LINK_CORRECT", false));
                        getWiFiIntent.putExtra("EXTRA_LINK_SSID", getIntent().getStringExtra("EXTRA_LINK_SSID"));
                        getWiFiIntent.putExtra("EXTRA_NOTIFICATION_TYPE", getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0));
                        startActivity(getWiFiIntent);
                    }
                } else if (getIntent().getBooleanExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", false)) {
                    Logger.logInfo("EXTRA_ENTRY_POINT_IS_WEB_LINK2~~~");
                    final Intent getWiFiIntent = new Intent(MainActivityWithTabs.this, GetWifiListActivity.class);
                    getWiFiIntent.putExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", true);
                    getWiFiIntent.putExtra("EXTRA_IS_LINK_CORRECT", getIntent().getBooleanExtra("EXTRA_IS_LINK_CORRECT", false));
                    getWiFiIntent.putExtra("EXTRA_LINK_SSID", getIntent().getStringExtra("EXTRA_LINK_SSID"));
                    // Request code 192 is handled in onActivityResult: it can show the connection
                    // or share success popup, or switch to the 500m tab.
                    startActivityForResult(getWiFiIntent, 192);
                } else if (getIntent().getBooleanExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, false)) {
                    WifiClient.getInstance(AppController.getInstance()).autoConnectI2E1Network(false, true);
                }
                break;
            case GET_WIFI:
                Intent myWifiIntent = new Intent(MainActivityWithTabs.this, MyWifiActivity.class);
                startActivity(myWifiIntent);
                break;
            case HISTORY:
                Intent historyIntent = new Intent(MainActivityWithTabs.this, HistoryActivity.class);
                historyIntent.putExtra("EXTRA_FIRST_PAGE", 0);
                startActivity(historyIntent);
                break;
            case GOOGLE_PLAY:
                // The market: URI is tried first; if no activity handles it,
                // ActivityNotFoundException falls back to the store's web page for the same
                // package name.
                Uri uri = Uri.parse("market://details?id=" + AppController.getInstance().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task entry.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + AppController.getInstance().getPackageName())));
                }

                break;
            case INVITE:
                AnalyticsTracker.getInstance(MainActivityWithTabs.this).trackEvent("UI", "Invite Friends", null);
                // The dialog is shown after the chooser is started and dismissed by the delayed
                // runnable below after 1000 ms; cancelable lets the user close it earlier.
                final ProgressDialog progressDialog = new ProgressDialog(MainActivityWithTabs.this);
                progressDialog.setMessage(getString(R.string.label_loading));
                progressDialog.setCancelable(true);
                Intent mIntent = new Intent();
                mIntent.setAction(Intent.ACTION_SEND);
                mIntent.putExtra(Intent.EXTRA_TEXT, "Hi there,\nYou came to my mind as I was using this interesting App - Wi-Fi Linq. I have been using it to share phone internet and get free WiFi.\nYou can also get it here.\n" + "https://invite.example/share");
                mIntent.putExtra(Intent.EXTRA_SUBJECT, "Share " + getString(R.string.app_name));
                mIntent.putExtra(Intent.EXTRA_TITLE, "Share " + getString(R.string.app_name));
                mIntent.setType("text/plain");
                startActivity(Intent.createChooser(mIntent, "Share " + getString(R.string.app_name)));

                // ProgressDialog
                try {
                    // Any exception from showing the dialog is ignored, and the chooser has
                    // already been launched by then.
                    progressDialog.show();
                } catch (Exception e) {
                }
                // A no-argument Handler binds to the current thread's looper, which is the main
                // thread here because onCreate runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                }, 1000);
                // A second analytics event is sent under the Settings category, in addition to the
                // UI event tracked at the start of this case.
                HashMap<String, String> map = new HashMap<>();
                map.put("Option", "Invite Friends");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Settings", "Invite Friends", map);
                break;
            case CHROME_TAB:
                // The url extra is passed to the in-app web view activity; when it is absent
                // nothing is opened.
                String url = getIntent().getStringExtra("url");
                if (url != null) {
                    Intent webViewIntent = new Intent(MainActivityWithTabs.this, NotificationWebViewActivity.class);
                    webViewIntent.putExtra("url", url);
                    startActivity(webViewIntent);
                    break;
                }
                break;
            default:
                break;
        }
        // Runs on every onCreate, whatever branch the notification switch took.
        AppUpdateChecker.checkForUpdates(this);

        // Safety Net request
        Intent safetyNetIntent = new Intent(this, ContentKey.class);
        // The service is started on every onCreate, including after recreation.
        safetyNetIntent.setAction("ACTION_SAFETY_NET_REQUEST");
        startService(safetyNetIntent);

        // Removing these extras from the activity's intent means any later read of getIntent() no
        // longer sees the notification or web-link routing data handled above.
        getIntent().removeExtra(NotificationHelper.NOTIFICATION_TYPE);
        getIntent().removeExtra("EXTRA_NOTIFICATION_TYPE");
        getIntent().removeExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK");
        getIntent().removeExtra("EXTRA_IS_LINK_CORRECT");
        getIntent().removeExtra("EXTRA_LINK_SSID");
        getIntent().removeExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so the tab listener refuses changes from this point on.
        isPaused = true;
        super.onPause();
        // A popup still on screen is cut short. Its animation is cleared, it is hidden, and the
        // status icon is set directly from the client's state; only a captive portal or available
        // internet changes the icon here.
        if (successPopup != null && successPopup.getVisibility() == View.VISIBLE) {
            successPopup.clearAnimation();
            successPopup.setVisibility(View.GONE);
            if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
                switch (WifiClient.getInstance(AppController.getInstance()).getInternetStatus()) {
                    case CAPTIVE_PORTAL_FOUND:
                        myLinqStatusIcon.setImageResource(R.drawable.ic_error_mark);
                        myLinqStatusIcon.setVisibility(View.VISIBLE);
                        break;
                    case INTERNET_IS_AVAILABLE:
                        myLinqStatusIcon.setImageResource(R.drawable.ic_check_round_accent);
                        myLinqStatusIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
            // The popup's inner views are made visible again so the next showConnectionSuccess
            // starts from a full layout, as the animation's end handler also does.
            successMessageView.setVisibility(View.VISIBLE);
            successTickView.setVisibility(View.VISIBLE);
            successBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stack is saved as an ArrayList<String>; onCreate reads it back under the same key.
        outState.putStringArrayList("EXTRA_TAB_STACK", tabStack);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event handler touches views of a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        isAlive = false;
    }

    /**
     * Order matters: every view field must be assigned before tabGroup.check at the end, because
     * that check fires the listener, which shows the first tab fragment.
     */
    private void initViews() {
        initToolbar();
        container = findViewById(R.id.container);
        successPopup = findViewById(R.id.rlSuccessPopup);
        successAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_login_success_animating);
        // If assigning the animated drawable throws, the image view falls back to the static
        // success drawable; successAnimation is still started later by showConnectionSuccess.
        try {
            ((ImageView) findViewById(R.id.ivAnimating)).setImageDrawable(successAnimation);
        } catch (Exception e) {
            ((ImageView) findViewById(R.id.ivAnimating)).setImageResource(R.drawable.ic_login_success);
        }
        successMessageView = findViewById(R.id.llSuccessMessageView);
        successTickView = findViewById(R.id.llSuccessDialogTick);
        successBackground = findViewById(R.id.viewSuccessBackground);
        successTitle = (TextView) findViewById(R.id.tvSuccessPopTitle);
        myLinqStatusIcon = (ImageView) findViewById(R.id.ivRbMyLinqActive);
        // Click listeners only feed analytics. trackTabChange runs when the clicked tab differs
        // from lastCheckedTabId, so clicking the same tab twice logs once. lastCheckedTabId
        // changes only here and in initViews, not on programmatic checks such as popTab.
        findViewById(R.id.rb500m).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastCheckedTabId != R.id.rb500m) {
                    trackTabChange(getString(R.string.label_500_m));
                    lastCheckedTabId = R.id.rb500m;
                }
            }
        });
        findViewById(R.id.rbFindAndConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastCheckedTabId != R.id.rbFindAndConnect) {
                    trackTabChange(getString(R.string.label_find_and_connect));
                    lastCheckedTabId = R.id.rbFindAndConnect;
                }
            }
        });

        findViewById(R.id.rbMyLinq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastCheckedTabId != R.id.rbMyLinq) {
                    trackTabChange(getString(R.string.label_my_linq));
                    lastCheckedTabId = R.id.rbMyLinq;
                }
            }
        });

        findViewById(R.id.rbMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastCheckedTabId != R.id.rbMore) {
                    trackTabChange(getString(R.string.label_more));
                    lastCheckedTabId = R.id.rbMore;
                }
            }
        });
        tabGroup = (RadioGroup) findViewById(R.id.rgHome);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Returns true when the id is -1 (group cleared) or when it does not resolve to a
            // RadioButton. Otherwise it returns that button's checked state, so the listener acts
            // only for a button that really is checked.
            private boolean isCheckedInGroup(RadioGroup radioGroup, @IdRes int checkedId) {
                if (checkedId != -1) {
                    View group = radioGroup.findViewById(checkedId);
                    if (group instanceof RadioButton) {
                        return (((RadioButton) group).isChecked());
                    }
                }

                return (true);
            }

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                Logger.logInfo("onCheckedChanged : " + checkedId + ", isChecked : " + isCheckedInGroup(tabGroup, checkedId));
                // Changes to the tab already shown are ignored. When paused after the first
                // change, the check is reverted to selectedTabId; that re-entry arrives with
                // checkedId equal to selectedTabId and so does nothing.
                if (selectedTabId != checkedId && isCheckedInGroup(tabGroup, checkedId)) {
                    if (!isPaused || previousTabId == 0) {
                        // Must run before selectedTabId is updated, because updateTabIcons
                        // un-highlights the tab named by the old selectedTabId.
                        updateTabIcons(checkedId);
                        HashMap<String, String> map;
                        switch (checkedId) {
                            case R.id.rb500m:
                                showHomeTab();
                                map = new HashMap<>();
                                map.put("Clicked", "500m");
                                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Segment_Clicked", "500m Clicked", map);
                                break;
                            case R.id.rbMyLinq:
                                showMyLinqTab();
                                map = new HashMap<>();
                                map.put("Clicked", "Me");
                                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Segment_Clicked", "Me Clicked", map);
                                break;
                            case R.id.rbFindAndConnect:
                                showFindAndConnectTab();
                                map = new HashMap<>();
                                map.put("Clicked", "We");
                                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Segment_Clicked", "We Clicked", map);
                                break;
                            case R.id.rbMore:
                                showMoreTab();
                                map = new HashMap<>();
                                map.put("Clicked", "More");
                                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Segment_Clicked", "More Clicked", map);
                                break;
                            default:
                                break;
                        }
                        // The two assignments are ordered so previousTabId receives the old
                        // selection; reversing them would set both to checkedId.
                        previousTabId = selectedTabId;
                        selectedTabId = checkedId;
                    } else {
                        tabGroup.check(selectedTabId);
                    }
                }
            }
        });
        // selectedTabId is still 0 and isPaused false here, so this check passes the listener's
        // guards and shows the home fragment through showTab.
        tabGroup.check(R.id.rb500m);
        lastCheckedTabId = R.id.rb500m;
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Starts with no title or subtitle, the text logo as icon, and no Up arrow.
        setActionBarState(null, null, R.drawable.logo_text, false);
    }

    /**
     * A resId of 0 clears the icon instead of setting one. Any exception, including one from a
     * missing action bar, is ignored and leaves the bar partly updated.
     */
    public synchronized void setActionBarState(String title, String subTitle, int resId, boolean enableHome) {
        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subTitle);
            if (resId == 0) {
                getSupportActionBar().setIcon(null);
            } else {
                getSupportActionBar().setIcon(resId);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(enableHome);
        } catch (Exception e) {

        }
    }

    /**
     * The LocationRecord only carries event data. Title holds the origin, city is the analytics
     * category, and country holds a JSON object with changedTab and isArea51. The same record goes
     * to analytics and to the local user-event table.
     */
    public void trackTabChange(String tabName) {

        String TAG = "FiveHundredMeters";
        LocationRecord record = new LocationRecord();
        record.setTitle(TAG);
        record.setAddress("MainScreenAction");
        record.setCity("MainScreenTabChanged");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getTitle());
        map.put("changedTab", tabName);
        // isArea51 is converted to text for the analytics map, while the JSON object below stores
        // the field's own value.
        map.put("isArea51", AppController.getSession().getUserData().isArea51 + "");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(record.getCity(), "MainScreenAction", map);

        JSONObject waypointJSON = new JSONObject();
        try {
            waypointJSON.put("changedTab", tabName);
            waypointJSON.put("isArea51", AppController.getSession().getUserData().isArea51);
        } catch (JSONException e) {
        }
        record.setCountry(waypointJSON.toString());
        LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(record);
    }

    /**
     * -1 until initViews sets it to rb500m, matching the tab it checks first.
     */
    private int lastCheckedTabId = -1;

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while the success popup is on screen.
        if (successPopup.getVisibility() != View.VISIBLE) {
            boolean handled = false;
            if (tabStack == null || tabStack.size() == 0) {
                super.onBackPressed();
            } else {
                // When find-and-connect is on top, its fragment may use back for its own
                // navigation; popIfPossible returning true stops the tab pop.
                if (tabStack.get(tabStack.size() - 1).equals(findAndConnectLabel)) {
                    FindAndConnectFragment fncFragment = (FindAndConnectFragment) getSupportFragmentManager().findFragmentByTag(findAndConnectLabel);
                    handled = fncFragment.popIfPossible();
                }
            }
            if (!handled) {
                // With one label left, default back handling runs. Otherwise popTab returns to the
                // previous tab; for example, [LABEL_HOME, LABEL_MORE] becomes [LABEL_HOME] and
                // rb500m is checked.
                if (tabStack.size() <= 1)
                    super.onBackPressed();
                else
                    popTab();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar follows the same tab-stack path as back, without the popup check,
        // then still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            boolean handled = false;
            if (tabStack == null || tabStack.size() == 0) {
                super.onBackPressed();
            } else {
                if (tabStack.get(tabStack.size() - 1).equals(findAndConnectLabel)) {
                    FindAndConnectFragment fncFragment = (FindAndConnectFragment) getSupportFragmentManager().findFragmentByTag(findAndConnectLabel);
                    handled = fncFragment.popIfPossible();
                }
            }
            if (!handled) {
                if (tabStack.size() <= 1)
                    super.onBackPressed();
                else
                    popTab();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateTabIcons(int checkedId) {
        // First highlights the newly checked tab with the primary colour and bold font. The More
        // tab changes only its icon.
        switch (checkedId) {

            case R.id.rbMyLinq:
                ((ImageView) findViewById(R.id.ivRbMyLinq)).setImageResource(R.drawable.menu_ic_my_linq_primary);
                CustomFontTextView customFontTextView = (CustomFontTextView) findViewById(R.id.tvRbMyLinq);
                customFontTextView.setTextColor(AppUtils.getColor(this, R.color.colorPrimary));
                customFontTextView.setFont("fonts/Lato-Bold.ttf");
                break;
            case R.id.rb500m:
                ((ImageView) findViewById(R.id.ivRb500m)).setImageResource(R.drawable.menu_ic_500_m_primary);
                CustomFontTextView customFontTextView1 = (CustomFontTextView) findViewById(R.id.tvRb500m);
                customFontTextView1.setTextColor(AppUtils.getColor(this, R.color.colorPrimary));
                customFontTextView1.setFont("fonts/Lato-Bold.ttf");
                break;
            case R.id.rbFindAndConnect:
                ((ImageView) findViewById(R.id.ivRbFindAndConnect)).setImageResource(R.drawable.menu_ic_find_and_connect_primary);
                CustomFontTextView customFontTextView11 = (CustomFontTextView) findViewById(R.id.tvRbFindAndConnect);
                customFontTextView11.setTextColor(AppUtils.getColor(this, R.color.colorPrimary));
                customFontTextView11.setFont("fonts/Lato-Bold.ttf");
                break;
            case R.id.rbMore:
                ((ImageView) findViewById(R.id.ivRbMore)).setImageResource(R.drawable.menu_ic_more_primary);
                break;
        }

        // Then resets the previously shown tab to its plain icon and regular font. selectedTabId 0
        // on the first call matches no case, so nothing is reset.
        switch (selectedTabId) {
            case R.id.rbMyLinq:
                ((ImageView) findViewById(R.id.ivRbMyLinq)).setImageResource(R.drawable.menu_ic_my_linq);
                CustomFontTextView customFontTextView = (CustomFontTextView) findViewById(R.id.tvRbMyLinq);
                customFontTextView.setTextColor(AppUtils.getColor(this, R.color.secondary_text_light));
                customFontTextView.setFont("fonts/Lato-Regular.ttf");
                break;
            case R.id.rb500m:
                ((ImageView) findViewById(R.id.ivRb500m)).setImageResource(R.drawable.menu_ic_500_m);
                CustomFontTextView customFontTextView1 = (CustomFontTextView) findViewById(R.id.tvRb500m);
                customFontTextView1.setTextColor(AppUtils.getColor(this, R.color.secondary_text_light));
                customFontTextView1.setFont("fonts/Lato-Regular.ttf");
                break;
            case R.id.rbFindAndConnect:
                ((ImageView) findViewById(R.id.ivRbFindAndConnect)).setImageResource(R.drawable.menu_ic_find_and_connect_grey);
                CustomFontTextView customFontTextView11 = (CustomFontTextView) findViewById(R.id.tvRbFindAndConnect);
                customFontTextView11.setTextColor(AppUtils.getColor(this, R.color.secondary_text_light));
                customFontTextView11.setFont("fonts/Lato-Regular.ttf");
                break;
            case R.id.rbMore:
                ((ImageView) findViewById(R.id.ivRbMore)).setImageResource(R.drawable.menu_ic_more);
                break;
        }

    }

    public void showHomeTab() {
        showTab(homeLabel);
    }

    /**
     * Fragments are looked up by label tag, so a fragment restored by the FragmentManager after
     * recreation is shown again instead of being added a second time.
     */
    private void showTab(String title) {
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag(title);
        Logger.logInfo("fragment : " + homeFragment + ", title : " + title);
        if (homeFragment == null) {
            addTabFragment(title);
        } else {
            showExistingTab(homeFragment, title);
        }
    }

    public void showMyLinqTab() {
        showTab(myLinqLabel);
    }

    public void showFindAndConnectTab() {
        showTab(findAndConnectLabel);
    }

    private void showMoreTab() {
        showTab(moreLabel);
    }

    private void addTabFragment(String title) {
        Fragment fragment = null;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // The current top fragment is hidden, not removed, so switching back keeps its state.
        if (tabStack.size() >= 1) {
            Fragment currentFragment = manager.findFragmentByTag(tabStack.get(tabStack.size() - 1));
            fragmentTransaction.hide(currentFragment);
        }
        switch (title) {
            case homeLabel:
                fragment = new HomeMapFragment();
                break;
            case myLinqLabel:
                fragment = new MeFragment();
                break;
            case findAndConnectLabel:
                fragment = new FindAndConnectFragment();
                break;
            case moreLabel:
                fragment = new SettingsFragment();
                break;
            // An unrecognised label still gets a home map fragment, added under that label's tag.
            default:
                fragment = new HomeMapFragment();
        }
        // commitNow runs the transaction before returning, so the new fragment is already added
        // when handleIntent is called on it below.
        fragmentTransaction.add(R.id.container, fragment, title).commitNow();
        // Removing before appending keeps each label once and moves this one to the top.
        tabStack.remove(title);
        tabStack.add(title);
        if (pendingIntent != null) {
            if (fragment instanceof FindAndConnectFragment) {
                ((FindAndConnectFragment) fragment).handleIntent(pendingIntent);
            }
            pendingIntent=null;
        }
    }

    private void popTab() {
        // Callers only reach this with at least two labels, so a label remains for the get below
        // once the top one is removed.
        String title = tabStack.remove(tabStack.size() - 1);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(title);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            t.remove(fragment);
        }
        // The new top label chooses the radio to check. Home, and any label not listed, maps to
        // rb500m.
        title = tabStack.get(tabStack.size() - 1);
        t.commit();
        int checkID = R.id.rb500m;
        switch (title) {
            case myLinqLabel:
                checkID = R.id.rbMyLinq;
                break;
            case findAndConnectLabel:
                checkID = R.id.rbFindAndConnect;
                break;
            case moreLabel:
                checkID = R.id.rbMore;
                break;
        }
        // Checking the radio runs the tab listener, which shows the remaining fragment through
        // showExistingTab and appends its label again at the top.
        tabGroup.check(checkID);
    }

    private void showExistingTab(Fragment fragment, String label) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (tabStack.size() >= 1) {
            Fragment currentFragment = manager.findFragmentByTag(tabStack.get(tabStack.size() - 1));
            // If the fragment being shown is already on top, the same transaction hides and then
            // shows it.
            fragmentTransaction.hide(currentFragment);
        }
        // commit is asynchronous, unlike commitNow in addTabFragment, so the show takes effect on
        // a later main-thread pass.
        fragmentTransaction.show(fragment).commit();
        tabStack.remove(label);
        tabStack.add(label);
        if (pendingIntent != null) {
            if (fragment instanceof FindAndConnectFragment) {
                ((FindAndConnectFragment) fragment).handleIntent(pendingIntent);
            }
            pendingIntent=null;
        }
    }

    private void showConnectionSuccess(String message) {
        // Does nothing while a popup is already showing. A null message falls back to the default
        // connection-success text.
        if (successPopup.getVisibility() != View.VISIBLE) {
            if (message != null) {
                successTitle.setText(message);
            } else {
                successTitle.setText(R.string.message_connection_success);
            }
            // The icon is prepared with the tick but kept hidden, so the shrinking tick can fly
            // onto it before it appears.
            myLinqStatusIcon.setImageResource(R.drawable.ic_check_round_accent);
            myLinqStatusIcon.setVisibility(View.GONE);
            successMessageView.setVisibility(View.VISIBLE);
            successMessageView.clearAnimation();
            successTickView.setVisibility(View.VISIBLE);
            successTickView.clearAnimation();
            successBackground.setVisibility(View.VISIBLE);
            successBackground.clearAnimation();
            // Resets scale, translation and alpha left over from the previous run's fly-away
            // animation, so each popup starts full size and centred.
            successTickView.setScaleX(1);
            successTickView.setScaleY(1);
            successTickView.setTranslationX(0);
            successTickView.setTranslationY(0);
            successBackground.setAlpha(1.0f);
            successPopup.setVisibility(View.VISIBLE);
            successAnimation.start();

            // After 1500 ms the message zooms out. When that ends, the background fades over 140
            // ms and the tick either flies to the status icon or the popup closes at once. Any
            // exception in this runnable is ignored.
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    try {

                        Animation disappearAnimation = AnimationUtils.loadAnimation(MainActivityWithTabs.this, R.anim.zoom_out_to_bottom);
                        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                successBackground.animate().alpha(0.0f).setDuration(140);

                                int successTickPos[] = new int[2];
                                int myLinqPos[] = new int[2];
                                successTickView.getLocationOnScreen(successTickPos);
                                myLinqStatusIcon.getLocationOnScreen(myLinqPos);
                                // Internet status is read again at this point, so a connection
                                // that lost internet during the 1.5 s display ends with the error
                                // mark instead of the flight.
                                if (WifiClient.getInstance(AppController.getInstance()).getInternetStatus()
                                        == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                                    // fly the tick towards the status icon of the "My Linq" tab
                                    successTickView.animate()
                                            .scaleX(0.2f)
                                            .scaleY(0.2f)
                                            .translationX(myLinqPos[0] + myLinqStatusIcon.getWidth() / 2 -
                                                    (successTickPos[0] +
                                                            successTickView.getWidth() / 2))
                                            .translationY(
                                                    myLinqPos[1] + myLinqStatusIcon.getHeight() / 2 -
                                                            (successTickPos[1] +
                                                                    successTickView.getHeight() / 2))
                                            .setDuration(150)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // Once the tick arrives, the popup is hidden and the
                                                    // icon is shown. Inner views are made visible again
                                                    // for the next popup.
                                                    successPopup.setVisibility(View.GONE);
                                                    if (WifiClient.getInstance(AppController.getInstance()).getInternetStatus()
                                                            == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE)
                                                        myLinqStatusIcon.setImageResource(R.drawable.ic_check_round_accent);
                                                    else
                                                        myLinqStatusIcon.setImageResource(R.drawable.ic_error_mark_white_stroke);
                                                    myLinqStatusIcon.setVisibility(View.VISIBLE);
                                                    successMessageView.setVisibility(View.VISIBLE);
                                                    successTickView.setVisibility(View.VISIBLE);
                                                    successBackground.setVisibility(View.VISIBLE);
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
                                    myLinqStatusIcon.setImageResource(R.drawable.ic_error_mark_white_stroke);
                                    myLinqStatusIcon.setVisibility(View.VISIBLE);
                                    successMessageView.setVisibility(View.VISIBLE);
                                    successTickView.setVisibility(View.VISIBLE);
                                    successBackground.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        successMessageView.clearAnimation();
                        successMessageView.startAnimation(disappearAnimation);

                    } catch (Exception ignored) {
                    }
                }
            }, 1500);
        }
    }

    public void forwardIntentToFindAndConnect(Intent data) {
        // When another tab is selected, the intent is parked in pendingIntent and find-and-connect
        // is checked after 100 ms. The tab listener then shows that fragment, which receives the
        // intent.
        if (tabGroup.getCheckedRadioButtonId() != R.id.rbFindAndConnect) {
            final Intent intent = data;
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingIntent = intent;
                    tabGroup.check(R.id.rbFindAndConnect);
                }
            }, 100);
        } else {
            // When find-and-connect is already selected, the intent goes straight to its fragment
            // if it exists under its tag.
            Fragment fncFragment = getSupportFragmentManager().findFragmentByTag(findAndConnectLabel);
            if (fncFragment != null && fncFragment instanceof FindAndConnectFragment) {
                ((FindAndConnectFragment) fncFragment).handleIntent(data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.logTagged("onActivityResult", "MainActivityWithTabs.onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 191 retries auto-connect only when both location permissions are now
        // granted and the client is waiting on LOCATION_PERMISSION_REQUIRED.
        if (requestCode == 191) {
            if (PermissionUtils.hasPermissions(AppController.getInstance(), locationPermissions)) {
                if (WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus() == WifiClient.WifiState.LOCATION_PERMISSION_REQUIRED)
                    WifiClient.getInstance(AppController.getInstance()).autoConnectI2E1Network(false, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logTagged("onActivityResult", "MainActivityWithTabs requestCode : " + requestCode + " resultCode : " + resultCode);
        switch (requestCode) {
            case 103:
                if (resultCode == RESULT_OK && data != null) {
                    // selectedTabId equals the id being checked, so the tab listener ignores it;
                    // this only restores the radio's checked state to the tab on screen.
                    tabGroup.check(selectedTabId);
                }
                break;
            case 190:
                switch (resultCode) {
                    case RESULT_OK:
                        // On success the client retries auto-connect. The result is then passed to
                        // the home map fragment as request 102, and its pendingAction is set to 1.
                        WifiClient.getInstance(AppController.getInstance()).autoConnectI2E1Network(false, false);
                        HomeMapFragment homeFragment = (HomeMapFragment) getSupportFragmentManager().findFragmentByTag(homeLabel);
                        if (homeFragment != null) {
                            homeFragment.onActivityResult(102, resultCode, data);
                            homeFragment.pendingAction = 1;
                        }
                        break;
                    case RESULT_CANCELED:
                        break;

                }
                break;
            case 102:
                switch (resultCode) {
                    case RESULT_OK:
                        HomeMapFragment homeFragment = (HomeMapFragment) getSupportFragmentManager().findFragmentByTag(homeLabel);
                        if (homeFragment != null) {
                            homeFragment.onActivityResult(requestCode, resultCode, data);
                        }
                        break;
                    case RESULT_CANCELED:
                        break;

                }
                break;
            case 333:
                // Only result code 101 opens the add-listing screen, seeded with the location from
                // the result, listing id "0" and editing off. Its own result returns as 196.
                if (resultCode == 101) {
                    final Intent intent = new Intent(this, AddEditBusinessActivity.class);
                    intent.putExtra("EXTRA_LOCATION", (Parcelable) data.getParcelableExtra("location"));
                    intent.putExtra("EXTRA_LISTING_ID", "0");
                    intent.putExtra("EXTRA_IS_EDITING", false);
                    startActivityForResult(intent, 196);
                }
                break;
            case 193:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("EXTRA_SHARE_SUCCESS") && data.getBooleanExtra("EXTRA_SHARE_SUCCESS", false)) {
                    showConnectionSuccess(getString(R.string.message_share_success));
                }
                break;
            case 194:
            case 195:
            case 196:
                // Results for 194, 195 and 196 are forwarded only on RESULT_OK, which may switch
                // to the find-and-connect tab first.
                if (resultCode == RESULT_OK) {
                    forwardIntentToFindAndConnect(data);
                }
                break;
            case 192:
                switch (resultCode) {
                    case RESULT_OK:
                        if (data != null) {
                            // The extras are checked in order: connection success, then share
                            // success, then the map action. Only the first match takes effect.
                            if (data.hasExtra("EXTRA_CONNECTION_SUCCESS") && data.getBooleanExtra("EXTRA_CONNECTION_SUCCESS", false)) {
                                showConnectionSuccess(getString(R.string.message_connection_success));
                            } else if (data.hasExtra("EXTRA_SHARE_SUCCESS") && data.getBooleanExtra("EXTRA_SHARE_SUCCESS", false)) {
                                showConnectionSuccess(getString(R.string.message_share_success));
                            } else if (data.hasExtra("EXTRA_ACTION_MAP") && data.getBooleanExtra("EXTRA_ACTION_MAP", false)) {
                                // The 500m tab is checked after 500 ms, and only when it is not
                                // already the selected radio.
                                if (tabGroup.getCheckedRadioButtonId() != R.id.rb500m) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            tabGroup.check(R.id.rb500m);
                                        }
                                    }, 500);
                                }
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * EventBus delivers every ConnectionInfo post to both subscribers for that type. This one runs
     * on the posting thread and does nothing.
     */
    @Subscribe
    public void onEvent(ConnectionInfo connection) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo connection) {
        // The status is logged, and the per-status switch takes no action in any case.
        final String TAG = "MainActivityWithTabsStatus";
        if (this != null) {
            Logger.logTagged(TAG, "" + connection.getStatus());
            switch (connection.getStatus()) {
                case UNKNOWN:
                    break;
                case DISCONNECTED:
                    break;
                case CONNECTING:
                    break;
                case CONNECTED:
                    break;
                case DISCONNECTING:
                    break;
                case FAILED:
                    break;
                case AUTHENTICATION_FAILED:
                    break;
                case SCANNING:
                    break;
            }
            // Uses the client's current connection status, not the event's, to hide the popup and
            // status icon once the device is not connected.
            if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED) {
                successPopup.setVisibility(View.GONE);
                myLinqStatusIcon.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onEvent(StubFour stub) {
    }

    /**
     * Any StubFour event posted on the bus finishes this activity on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StubFour stub) {
        if (this != null) {
            finish();
        }
    }

    @Subscribe
    public void onEvent(DevicePair pair) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevicePair pair) {
        final String TAG = "MainActivityWithTabsStatus";
        // The pair carries the internet status before (remote) and after (local) a change, logged
        // as remote -> local.
        Logger.logTagged(TAG, pair.getRemote() + " -> " + pair.getLocal());
        if (this != null) {
            // When the new status has no internet reachability or is a captive portal, the error
            // mark is shown at once. Any popup is hidden and its inner views are reset to visible.
            if (pair.getLocal() == WifiClient.InternetStatus.NO_INTERNET_REACHABILITY ||
                    pair.getLocal() == WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND) {
                myLinqStatusIcon.setVisibility(View.VISIBLE);
                myLinqStatusIcon.setImageResource(R.drawable.ic_error_mark_white_stroke);
                successPopup.setVisibility(View.GONE);
                successMessageView.setVisibility(View.VISIBLE);
                successTickView.setVisibility(View.VISIBLE);
                successBackground.setVisibility(View.VISIBLE);
            } else {
                // The success popup plays only for a move into available internet from null,
                // unknown or captive-portal status, and only while no popup is showing. For
                // example, CAPTIVE_PORTAL_FOUND -> INTERNET_IS_AVAILABLE qualifies.
                if (successPopup != null &&
                        successPopup.getVisibility() == View.GONE &&
                        (pair.getRemote() == null ||
                                pair.getRemote() == WifiClient.InternetStatus.UNKNOWN ||
                                pair.getRemote() == WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND) &&
                        pair.getLocal() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                    myLinqStatusIcon.setVisibility(View.GONE);
                    // While paused, the animation is skipped and the tick icon is shown directly.
                    if (!isPaused) {
                        showConnectionSuccess(getString(R.string.message_connection_success));
                    } else {
                        if (successPopup.getVisibility() != View.VISIBLE) {
                            myLinqStatusIcon.setVisibility(View.VISIBLE);
                            myLinqStatusIcon.setImageResource(R.drawable.ic_check_round_accent);
                        }
                    }
                }
            }
        }
    }
}
