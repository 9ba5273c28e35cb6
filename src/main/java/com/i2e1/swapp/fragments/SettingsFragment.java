/*
 * Builds the settings tab: the layout is inflated, its rows are looked up, and every row's arrow,
 * icon and label share one click listener that routes by view id to an action. Actions open other
 * screens (FAQ web view, feedback, app settings, about), send a share intent, open the app's store
 * page, or confirm logout in a dialog. Most actions record a "More_Clicks" analytics event after
 * they start their screen. The toolbar title is reset both on resume and when a hidden tab is
 * shown again, and the version label is filled once each time the view is created.
 */
package com.i2e1.swapp.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.AboutUsActivity;
import com.i2e1.swapp.activities.AddEditBusinessActivity;
import com.i2e1.swapp.activities.AppSettingsActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.NotificationWebViewActivity;
import com.i2e1.swapp.activities.feedbackui.FeedbackActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontTextView;

import java.util.HashMap;

/**
 * Acts as the one OnClickListener for every row, so a new row needs both an entry in
 * setClickListeners and a case in onClick.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Views are kept as fields only so findViews can fill them and setClickListeners can register
     * this fragment on them.
     */
    private ImageView feedbackArrow, feedbackIcon;
    /**
     * The invite-friends and rate-us rows have no arrow view, so each has only an icon and a label
     * as click targets.
     */
    private ImageView inviteFriendsIcon;
    private ImageView rateUsIcon;
    private ImageView faqArrow, faqIcon;
    private ImageView appSettingsArrow, appSettingsIcon;
    private ImageView aboutLinqHelpArrow, aboutLinqHelpIcon;
    /**
     * Only appVersionText is written to; the other labels are held only as click targets.
     */
    private CustomFontTextView appVersionText, feedbackText, inviteFriendsText,
            rateUsText, faqText, appSettingsText, aboutLinqHelpText, logoutText;
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tab contributes no items to the host's options menu.
        setHasOptionsMenu(false);
        // The screen name is logged once per fragment creation, so showing an already created but
        // hidden tab again does not log it a second time.
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(getActivity(), "Settings");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_settings_new, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViews must run first, since setClickListeners and showAppVersion dereference the
        // fields it fills and would throw on null otherwise.
        findViews(view);
        setClickListeners(view);
        showAppVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("SettingsFragment onResume hidden : " + isHidden() + " isVisible : " + isVisible());
        resumed = true;
        // updateTitle checks isVisible, so a fragment resumed while hidden leaves the visible
        // tab's title alone.
        updateTitle();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logInfo("SettingsFragment onHiddenChanged hidden : " + hidden + " isVisible : " + isVisible());
        // Only the transition to shown updates the title; a tab being hidden must not overwrite
        // the title of the tab that replaces it.
        if (!hidden) {
            updateTitle();
        }
    }

    /**
     * Show App Version
     */
    private void showAppVersion() {
        try {
            // Reads the running app's own package with no extra flags; for versionName "2.3" and
            // versionCode 45 the label becomes "App Version - 2.3(45)". If the lookup throws, the
            // label keeps whatever text the layout gave it.
            PackageInfo pInfo = AppController.getInstance().getPackageManager().getPackageInfo(AppController.getInstance().getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            appVersionText.setText("App Version - " + version + "(" + verCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openFaq() {
        // The FAQ page opens inside the app's web view activity, which takes the page address and
        // the toolbar title as extras.
        Intent intent = new Intent(getActivity(), NotificationWebViewActivity.class);
        intent.putExtra("url", "https://app.example/faq.html");
        intent.putExtra("title", getString(R.string.label_faq));
        startActivity(intent);
        // The event is recorded after startActivity returns, so if starting the activity throws,
        // no event is logged.
        HashMap<String, String> userData = new HashMap<>();
        userData.put("Option", "FAQ");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("More_Clicks",
                "FAQ", userData);
    }

    private void inviteFriends() {
        // Besides this "UI" event, a "More_Clicks" event is logged at the end, so one tap records
        // two analytics events.
        AnalyticsTracker.getInstance(getActivity()).trackEvent("UI", "Invite Friends", null);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hi there,\nYou came to my mind as I was using this interesting App - Wi-Fi Linq. " +
                "I have been using it to share phone internet and get free WiFi.\n" +
                "You can also get it here.\n" +
                "https://invite.example/share");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share " + getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TITLE, "Share " + getString(R.string.app_name));
        sharingIntent.setType("text/plain");
        // createChooser makes the app picker appear every time, even when the user has set a
        // default app for plain-text sharing.
        startActivity(Intent.createChooser(sharingIntent, "Share " + getString(R.string.app_name)));

        // A cancelable loading dialog is shown for about one second while the chooser opens; the
        // back key can close it earlier.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.label_loading));
        pDialog.setCancelable(true);
        try {
            pDialog.show();
        } catch (Exception e) {
        }
        // The Handler is created on the main thread, so the dismiss runnable runs there after 1000
        // ms. isShowing is checked because the user may already have cancelled the dialog.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pDialog != null) {
                    if (pDialog.isShowing()) {
                        try {
                            pDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }, 1000);
        HashMap<String, String> userData = new HashMap<>();
        userData.put("Option", "Invite Friends");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("More_Clicks",
                "Invite Friends", userData);
    }

    private void rateApp() {
        // The market: scheme targets an installed store app; when no app handles it,
        // ActivityNotFoundException sends the user to the store's web page instead.
        Uri uri = Uri.parse("market://details?id=" + AppController.getInstance().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY drops the store page from the back stack once it is left, and NEW_DOCUMENT
        // with MULTIPLE_TASK open it as its own task, so returning leads back to this app.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + AppController.getInstance().getPackageName())));
        }
        HashMap<String, String> userData = new HashMap<>();
        userData.put("Option", "Rate this App");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("More_Clicks",
                "Rate This App", userData);
    }

    private void openAboutUs() {
        Intent intent = new Intent(getActivity(), AboutUsActivity.class);
        startActivity(intent);
        HashMap<String, String> userData = new HashMap<>();
        userData.put("Option", "About Us");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("More_Clicks",
                "About Us", userData);
    }

    private void logout() {
        // The dialog is only shown here, so this event records the tap on logout, not a confirmed
        // logout.
        showLogoutDialog();
        HashMap<String, String> userData = new HashMap<>();
        userData.put("Option", "Logout");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("More_Clicks",
                "Logout", userData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logTagged("onActivityResult", "SettingsFragment requestCode : " + requestCode + " resultCode : " + resultCode);
        // Only request 207 with result 101 is handled, and that pair needs a non-null data intent.
        // Its "location" Parcelable is forwarded to a new listing (id "0", not editing). The
        // listing screen is started from the activity with code 196, so its result goes to the
        // activity, not to this fragment.
        if ((requestCode == 207)
                && resultCode == 101) {
            Intent in = new Intent(getActivity(), AddEditBusinessActivity.class);
            in.putExtra("EXTRA_LOCATION", (Parcelable) data.getParcelableExtra("location"));
            in.putExtra("EXTRA_LISTING_ID", "0");
            in.putExtra("EXTRA_IS_EDITING", false);
            getActivity().startActivityForResult(in, 196);
        }
    }

    private void updateTitle() {
        // The instanceof test lets the fragment sit in another host without a cast failure;
        // isVisible is false while hidden or before the view is attached.
        if (getActivity() instanceof MainActivityWithTabs && isVisible()) {
            ((MainActivityWithTabs) getActivity()).setActionBarState(getString(R.string.label_more), null, 0, false);
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(getString(R.string.message_logout_user));
        dialogBuilder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After logout the host activity is finished, so the user leaves the tabbed screen
                // rather than staying on a logged-out settings tab.
                AppUtils.logout(getActivity());
                dialog.dismiss();
                getActivity().finish();
            }
        });
        AlertDialog alert = dialogBuilder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
        // copyFrom starts from the window's current attributes, so only width and height change
        // and the dialog's other window settings stay as they were.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alert.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The size is applied after show() so it replaces the size the dialog sets for itself when
        // it is shown.
        window.setAttributes(lp);
    }

    /**
     * Every id must exist in layout_settings_new; a missing one leaves its field null and
     * setClickListeners then throws.
     */
    private void findViews(View view) {
        feedbackArrow = view.findViewById(R.id.feedback_arrow);
        feedbackIcon = view.findViewById(R.id.feedback_icon);
        feedbackText = view.findViewById(R.id.feedback_text);
        inviteFriendsIcon = view.findViewById(R.id.invite_friends_icon);
        inviteFriendsText = view.findViewById(R.id.invite_friends_text);
        rateUsIcon = view.findViewById(R.id.rateus_icon);
        rateUsText = view.findViewById(R.id.rateus_text);
        faqArrow = view.findViewById(R.id.faq_arrow);
        faqIcon = view.findViewById(R.id.faq_icon);
        faqText = view.findViewById(R.id.faq_text);
        appSettingsArrow = view.findViewById(R.id.app_settings_arrow);
        appSettingsIcon = view.findViewById(R.id.app_settings_icon);
        appSettingsText = view.findViewById(R.id.app_settings_text);
        aboutLinqHelpArrow = view.findViewById(R.id.about_linq_help_arrow);
        aboutLinqHelpIcon = view.findViewById(R.id.about_linq_help_icon);
        aboutLinqHelpText = view.findViewById(R.id.about_linq_help_text);
        logoutText = view.findViewById(R.id.logout_text);
        appVersionText = view.findViewById(R.id.app_version_text);
    }

    private void setClickListeners(View view) {
        feedbackArrow.setOnClickListener(this);
        feedbackIcon.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        inviteFriendsIcon.setOnClickListener(this);
        inviteFriendsText.setOnClickListener(this);
        rateUsIcon.setOnClickListener(this);
        rateUsText.setOnClickListener(this);
        faqArrow.setOnClickListener(this);
        faqIcon.setOnClickListener(this);
        faqText.setOnClickListener(this);
        appSettingsArrow.setOnClickListener(this);
        appSettingsIcon.setOnClickListener(this);
        appSettingsText.setOnClickListener(this);
        aboutLinqHelpArrow.setOnClickListener(this);
        aboutLinqHelpIcon.setOnClickListener(this);
        aboutLinqHelpText.setOnClickListener(this);
        logoutText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An arrow, icon and label map to the same action, so a tap anywhere on a row behaves the
        // same; ids not listed are ignored.
        switch (v.getId()) {

            case R.id.about_linq_help_arrow:
            case R.id.about_linq_help_icon:
            case R.id.about_linq_help_text:
                openAboutUs();
                break;

            case R.id.app_settings_arrow:
            case R.id.app_settings_icon:
            case R.id.app_settings_text:
                openAppSettings();
                break;

            case R.id.faq_arrow:
            case R.id.faq_icon:
            case R.id.faq_text:
                openFaq();
                break;

            case R.id.feedback_arrow:
            case R.id.feedback_icon:
            case R.id.feedback_text:
                openFeedback();
                break;

            case R.id.invite_friends_icon:
            case R.id.invite_friends_text:
                inviteFriends();
                break;

            case R.id.logout_text:
                logout();
                break;

            case R.id.rateus_icon:
            case R.id.rateus_text:
                rateApp();
                break;
        }
    }

    private void openFeedback() {
        // Both screens build their intent through a static factory on the target activity, using
        // the fragment's context.
        startActivity(FeedbackActivity.createIntent(getContext()));
    }

    private void openAppSettings() {
        startActivity(AppSettingsActivity.createIntent(getContext()));
    }
}
