/*
 * Shows one hotspot client session, passed in as a serialized ClientSession extra, and lets the
 * host approve it, disconnect it or change its data and time limits. onCreate checks the session's
 * MAC, fills the views once in populateDetails and starts a one-second DurationTimer that
 * refreshes the elapsed time and the approval countdown. Limit changes are made in a dialog and
 * sent to HotspotSessionManager; the result comes back later through EventBus events handled on
 * the main thread. Those handlers also refresh usage and close the screen when the client leaves
 * the list or the hotspot stops. The macAddress field, set once in onCreate, is the key for list
 * matching and for the manager's update and block calls.
 */
package com.i2e1.swapp.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.i2e1.calredor.event.HotspotConfigHolder;
import com.i2e1.calredor.event.ItemList;
import com.i2e1.calredor.event.SessionUpdateEvent;
import com.i2e1.calredor.event.TokenHolder;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectionDetailsActivity extends AppCompatActivity {

    /**
     * Session being shown. Each matching ItemList event replaces it with a fresh object, so dialog
     * and timer code always read the latest counters through this field.
     */
    private ClientSession user;
    /**
     * Upper-cased copy of user.mac that passed the checks in onCreate. It is used for list
     * matching and for the updateLimits and blockUser calls, while approveUser and the
     * SessionUpdateEvent and TokenHolder handlers use user.mac.
     */
    private String macAddress;
    private TextView dataLimitView;
    private TextView timeLimitView;
    private View coordinatorView;
    private View approveUserLayout;
    private TextView approveUserView;
    private TextView dataUsedView;
    /**
     * Minimum label inside the edit dialog. It is non-null only while that dialog is open, so the
     * ItemList handler can keep the shown minimum current; it is cleared on dismiss.
     */
    private TextView lowerLimitDataView;
    /**
     * Stays null when onCreate finishes early, so onDestroy must check it before cancelling.
     */
    private DurationTimer durationTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_details);

        // Registered before the checks below so that the unregister in onDestroy always has a
        // matching registration, even when an early finish path runs.
        EventBus.getDefault().register(this);

        AnalyticsTracker.getInstance(AppController.getInstance())
                .setCurrentScreen(this, "Connection Details");

        // A missing extra or a session without a MAC ends the screen, because everything below
        // keys on the MAC.
        user = (ClientSession) getIntent().getSerializableExtra("EXTRA_USER");

        if(user == null || user.mac == null) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.message_connection_details_not_found));
            finish();
            return;
        } else {
            this.macAddress = user.mac;
        }

        //Validate mac address
        macAddress = macAddress.toUpperCase();
        // After upper-casing, the pattern only checks for six two-character groups separated by
        // colons, not that they are hex. For example, aa:bb:cc:dd:ee:ff passes as
        // AA:BB:CC:DD:EE:FF, and the all-zero MAC is rejected.
        if(!macAddress.matches("..:..:..:..:..:..") || macAddress.equals("00:00:00:00:00:00")) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.message_connection_details_not_found));
            finish();
            return;
        }

        populateDetails();

        // Started only after populateDetails, so the approve layout and approve text view that
        // each tick reads are already bound.
        durationTimer = new DurationTimer();
        durationTimer.start();
    }

    private void populateDetails() {
        setupToolbar();

        coordinatorView = findViewById(R.id.activityCoordinatorLayout);
        approveUserView = (TextView) findViewById(R.id.tvApproveUser);
        approveUserLayout = findViewById(R.id.llApproveUser);
        // The approve row is shown only for PENDING sessions; its visibility also decides whether
        // DurationTimer.onTick updates the countdown text.
        approveUserLayout.setVisibility(
                user.userState == ClientSession.UserState.PENDING ?
                        View.VISIBLE : View.GONE);

        dataLimitView = (TextView) findViewById(R.id.tvDataLimit);
        timeLimitView = (TextView) findViewById(R.id.tvTimeLimit);
        dataUsedView = (TextView) findViewById(R.id.tvDataUsed);

        // user.dataLimit is shown in bytes, where -1 means no limit. Other
        // values are truncated to whole MB, so 5,767,168 bytes (5.5 MB) shows as 5 MB.
        if (user.dataLimit == -1) {
            dataLimitView.setText(getString(R.string.message_no_data_limit));
        } else {
            int dataInMb = (int) (user.dataLimit / (1024f*1024));
            dataLimitView.setText("Data Limit : " + dataInMb + " MB");
        }
        // user.timeLimit is passed to AppUtils.formatDuration;
        // -1 means no limit.
        if (user.timeLimit == -1) {
            timeLimitView.setText(getString(R.string.message_no_time_limit));
        } else {
            timeLimitView.setText("Time Limit : " + AppUtils.formatDuration(user.timeLimit, 1));
        }

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditLimitDialog();
            }
        });

        String name = user.sessionId;
        // The fallback label guarantees a non-null name for the initial taken below.
        if(name == null || name.isEmpty()) name = getString(R.string.label_swap_user);
        ((TextView)findViewById(R.id.tvName)).setText(name);
        ((TextView)findViewById(R.id.tvNameInitial)).setText(name.substring(0, 1));
        // Data used is bytesDownloaded plus bytesUploaded, converted from bytes to whole MB. The same sum is
        // recomputed wherever the dialog needs the lowest selectable data limit.
        int dataUsed = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
        dataUsedView.setText(dataUsed + " MB");
        ((TextView)findViewById(R.id.tvTimeDuration)).setText(
                AppUtils.formatDuration(Calendar.getInstance().getTimeInMillis() - user.loggedAt, 2));

        findViewById(R.id.llDisconnectUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectDialog();
            }
        });

        approveUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // approveUser runs synchronously on the click. Only on success is the local state
                // set to PASS and the row hidden, which also stops the countdown updates in
                // onTick.
                boolean result =
                        HotspotSessionManager
                                .getInstance(AppController.getInstance()).approveUser(user.mac);
                if(result) {
                    user.userState = ClientSession.UserState.PASS;
                    approveUserLayout.setVisibility(View.GONE);

                    Snackbar.make(coordinatorView,
                            getString(R.string.message_successfully_approved), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(coordinatorView,
                            getString(R.string.message_approval_failed), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The home button enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setTitle(getString(R.string.label_connection_details));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The timer must be cancelled because a CountDownTimer keeps ticking after destroy, and
        // each tick looks up views of this activity. The null check covers the early finish paths
        // in onCreate, where no timer was created.
        EventBus.getDefault().unregister(this);
        if(durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an edit dialog with two independent controls: a time seek bar that indexes the
     * time_limit_options and time_limits_value arrays, and a data seek bar in MB with an unlimited
     * checkbox. Only the update button sends anything; cancelling the dialog discards the changes.
     */
    private void showEditLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle2);
        View layout = this.getLayoutInflater().inflate(R.layout.edit_user_limit_dialog, null);
        builder.setView(layout);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        //SETUP TIME LIMIT LAYOUT
        final List<String> timeOptions = Arrays.asList(getResources().getStringArray(R.array.time_limit_options));
        final SeekBar bar = (SeekBar) layout.findViewById(R.id.seekBarTimeLimit);
        TextView lowerLimitTime = (TextView) layout.findViewById(R.id.tvLowerLimitTime);
        final TextView selectedTime = (TextView) layout.findViewById(R.id.tvSelectedLimitTime);
        TextView upperLimitTime = (TextView) layout.findViewById(R.id.tvUpperLimitTime);
        final View minusTime = layout.findViewById(R.id.ivMinusTime);
        final View plusTime = layout.findViewById(R.id.ivPlusTime);

        lowerLimitTime.setText(getString(R.string.label_no_limit));
        upperLimitTime.setText(timeOptions.get(timeOptions.size() - 1));
        // Progress is used directly as an index into timeOptions and, on update, into
        // time_limits_value, so both arrays must keep the same length and order.
        bar.setMax(timeOptions.size() - 1);

        // Keeps the label and the minus and plus buttons in step with the position. Minus is
        // disabled at 0 and plus at the maximum, so the buttons' own setProgress calls stay in
        // range.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectedTime.setText(timeOptions.get(progress));
                minusTime.setEnabled(progress != 0);
                plusTime.setEnabled(progress != seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // No time limit (-1) maps to position 0, the first option.
        if (user.timeLimit == -1) {
            bar.setProgress(0);
            selectedTime.setText(timeOptions.get(0));
        } else {
            // Finds the position whose configured value equals the current limit; a limit with no
            // exact match falls back to position 0. For example, with values {a, b, c} and a
            // current limit equal to b, the bar starts at 1.
            int progress = 0;
            int[] timeLimits = getResources().getIntArray(R.array.time_limits_value);
            for (int i = 0; i < timeLimits.length; i++) {
                if (timeLimits[i] == user.timeLimit) {
                    progress = i;
                    break;
                }
            }
            // The label is also set here because the listener fires only when progress actually
            // changes, for example not when the position stays at 0.
            bar.setProgress(progress);
            selectedTime.setText(timeOptions.get(progress));
        }

        minusTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.setProgress(bar.getProgress() - 1);
            }
        });
        plusTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.setProgress(bar.getProgress() + 1);
            }
        });

        //SETUP DATA LIMIT LAYOUT
        final SeekBar dataBar = (SeekBar) layout.findViewById(R.id.seekBarDataLimit);
        lowerLimitDataView = (TextView) layout.findViewById(R.id.tvLowerLimitData);
        final TextView selectedData = (TextView) layout.findViewById(R.id.tvSelectedLimitData);
        TextView upperLimitData = (TextView) layout.findViewById(R.id.tvUpperLimitData);
        final View minusData = layout.findViewById(R.id.ivMinusData);
        final View plusData = layout.findViewById(R.id.ivPlusData);

        // The data bar runs from 0 to 2000, and 2000 is shown as the upper label in MB.
        upperLimitData.setText(2000 + " MB");
        int dataUsed = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
        // The lowest selectable limit is one MB above the whole MB already used; with 150 MB used,
        // the label reads 151 MB.
        lowerLimitDataView.setText((dataUsed + 1)+ " MB");
        dataBar.setMax(2000);

        final CheckBox unlimitedBox = (CheckBox) layout.findViewById(R.id.checkboxUnlimitedDataUsed);
        // An unlimited session (-1) starts with the checkbox ticked and the bar and buttons
        // disabled and dimmed. Otherwise the bar starts at the current limit in MB.
        if (user.dataLimit == -1) {
            dataBar.setEnabled(false);
            minusData.setEnabled(false);
            plusData.setEnabled(false);
            minusData.setAlpha(0.2f);
            plusData.setAlpha(0.2f);
            unlimitedBox.setChecked(true);
            selectedData.setText(getString(R.string.label_no_limit));
        } else {
            unlimitedBox.setChecked(false);
            int dataLimit = (int) (user.dataLimit / (1024f*1024));
            selectedData.setText(dataLimit + " MB");
            dataBar.setProgress(dataLimit);
        }

        // Enables or disables the data controls the same way as the setup above. lowerLimit is
        // recomputed on each toggle because the ItemList handler may have replaced user with newer
        // usage.
        unlimitedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int lowerLimit = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
                if(isChecked) {
                    dataBar.setEnabled(false);
                    minusData.setEnabled(false);
                    plusData.setEnabled(false);
                    minusData.setAlpha(0.2f);
                    plusData.setAlpha(0.2f);
                    selectedData.setText(getString(R.string.label_no_limit));
                } else {
                    dataBar.setEnabled(true);
                    minusData.setEnabled(true);
                    plusData.setEnabled(true);
                    minusData.setAlpha(1f);
                    plusData.setAlpha(1f);
                    if (dataBar.getProgress() <= lowerLimit) dataBar.setProgress(lowerLimit + 1);
                    selectedData.setText(dataBar.getProgress() + " MB");
                }
            }
        });

        // Positions at or below the used amount are pushed to one above it. That setProgress call
        // re-enters this listener, which then takes the else branch and refreshes the label.
        dataBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int lowerLimit = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
                if(progress <= lowerLimit) {
                    dataBar.setProgress(lowerLimit + 1);
                } else {
                    selectedData.setText(seekBar.getProgress() + " MB");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Minus stops at lowerLimit + 1, the same floor the data bar listener enforces.
        minusData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int lowerLimit = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
                dataBar.setProgress(
                        dataBar.getProgress() > (lowerLimit + 1) ?
                                dataBar.getProgress() - 1 : dataBar.getProgress());
            }
        });
        // Plus is capped at 2000, the bar's maximum.
        plusData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataBar.setProgress(
                        (dataBar.getProgress() + 1) <= 2000 ?
                                dataBar.getProgress() + 1 : 2000);
            }
        });

        layout.findViewById(R.id.btnUpdateUserLimit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data limit sent is -1 when unlimited; otherwise it is the bar progress in MB,
                // the limit shown, converted to bytes. The 1024L factor widens the value to long
                // before multiplying, so progress 450 sends 450 MB, or 471,859,200 bytes.
                long dataUsed = unlimitedBox.isChecked() ? -1 :
                        (dataBar.getProgress() * 1024L * 1024L);
                // The time limit sent is the configured value at the time bar's position. No
                // result comes back here; it arrives later as a SessionUpdateEvent or a
                // TokenHolder event.
                HotspotSessionManager.getInstance(getApplicationContext())
                        .updateLimits(macAddress,
                                dataUsed,
                                getResources().getIntArray(R.array.time_limits_value)[bar.getProgress()]);
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch(Exception e) {

        }

        // Clearing lowerLimitDataView on dismiss stops the ItemList handler from writing into the
        // views of a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                lowerLimitDataView = null;
            }
        });

        // Copies the window attributes of the shown dialog and replaces only width and height, so
        // the dialog spans the screen width and wraps its content height.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = width;
        layoutParams.height = height;
        window.setAttributes(layoutParams);
    }

    /**
     * Asks for confirmation before ending the session; on OK the activity finishes and the client
     * is blocked by MAC.
     */
    private void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.message_end_session_confirmation));
        builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish only schedules closing, so blockUser below still runs.
                dialog.dismiss();
                finish();

                HotspotSessionManager.getInstance(getApplicationContext()).blockUser(macAddress);
            }
        });

        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch(Exception e) {

        }

        // Same full-width, wrap-height window sizing as the edit dialog.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = width;
        layoutParams.height = height;
        window.setAttributes(layoutParams);
    }

    //region EventBus
    @Subscribe
    public void onEvent(ItemList list) {
        // Nothing to do on the posting thread.
    }

    /**
     * Refreshes usage for the shown client from each new client list, and closes the screen once
     * that client is no longer listed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ItemList list) {
        if (this == null) return;

        boolean userExists = false;

        // Events can arrive after an early finish in onCreate, when macAddress was never set.
        if (macAddress == null) return;
        final ArrayList<ClientSession> userList = list.getItems();
        for (int i = 0; i < userList.size(); i++) {
            if (macAddress.equalsIgnoreCase(userList.get(i).mac)) {
                userExists = true;
                // The list's object replaces user, so later dialog calculations and timer ticks
                // use its counters and timestamps.
                user = userList.get(i);

                int dataUsed = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
                dataUsedView.setText(dataUsed + " MB");
                // Only while the edit dialog is open is its minimum label kept current, using the
                // same used-plus-one rule as the dialog setup.
                if (lowerLimitDataView != null) {
                    dataUsed = (int) ((user.bytesDownloaded + user.bytesUploaded) / (1024f * 1024f));
                    lowerLimitDataView.setText((dataUsed + 1) + " MB");
                }
                break;
            }
        }

        // A client missing from the list closes the screen.
        if(!userExists) finish();
    }

    @Subscribe
    public void onEvent(HotspotConfigHolder hotspotConfigHolder) {
        // Nothing to do on the posting thread.
    }

    /**
     * Closes the screen when the hotspot is disabling, disabled, unknown or failed; any other
     * state leaves it open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotConfigHolder hotspotConfigHolder) {
        if(this == null) return;

        if(hotspotConfigHolder.getConfig() == HotspotSessionManager.HotspotState.DISABLING_HOTSPOT
                || hotspotConfigHolder.getConfig() == HotspotSessionManager.HotspotState.HOTSPOT_DISABLED
                || hotspotConfigHolder.getConfig() == HotspotSessionManager.HotspotState.UNKNOWN
                || hotspotConfigHolder.getConfig() == HotspotSessionManager.HotspotState.FAILED) {
            finish();
        }
    }

    @Subscribe
    public void onEvent(SessionUpdateEvent sessionUpdateEvent) {
        // Nothing to do on the posting thread.
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionUpdateEvent sessionUpdateEvent) {
        if(this == null) return;

        // Only events for this client's MAC apply. The event's data and time limits are stored in
        // the same fields populateDetails reads, and the labels are redrawn with the same rules.
        if(user != null && user.mac.equals(sessionUpdateEvent.getMac())) {
            user.dataLimit = sessionUpdateEvent.getDataLimit();
            user.timeLimit = sessionUpdateEvent.getTimeLimit();

            if (user.dataLimit == -1) {
                dataLimitView.setText(getString(R.string.message_no_data_limit));
            } else {
                int dataInMb = (int) (user.dataLimit / (1024f*1024));
                dataLimitView.setText("Data Limit : " + dataInMb + " MB");
            }
            if (user.timeLimit == -1) {
                timeLimitView.setText(getString(R.string.message_no_time_limit));
            } else {
                timeLimitView.setText("Time Limit : " + AppUtils.formatDuration(user.timeLimit, 1));
            }
        }
    }

    @Subscribe
    public void onEvent(TokenHolder tokenHolder) {
        // Nothing to do on the posting thread.
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TokenHolder tokenHolder) {
        if(this == null) return;

        // The token is compared with the client's MAC, and a match is reported as a failed limit
        // update.
        if(user != null && user.mac.equals(tokenHolder.getToken())) {
            AppUtils.showToast(AppController.getInstance(), "Limit update failed");
        }
    }
    //endregion

    private class DurationTimer extends CountDownTimer {

        public DurationTimer() {
            // Long.MAX_VALUE makes the countdown run practically without end, giving a one-second
            // tick for as long as the activity lives; onDestroy cancels it.
            super(Long.MAX_VALUE, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            ((TextView)findViewById(R.id.tvTimeDuration)).setText(
                    AppUtils.formatDuration(Calendar.getInstance().getTimeInMillis() - user.loggedAt, 2));

            // The approve label counts down to 20000 ms after lastSeen, plus 1000 ms. If lastSeen
            // was 5000 ms ago, 16000 ms is formatted. It is updated only while the approve row is
            // visible.
            if(approveUserLayout.getVisibility() == View.VISIBLE) {
                approveUserView.setText(getString(R.string.message_approve_user) + " (" +
                        AppUtils.formatDuration(20000L -
                                (Calendar.getInstance().getTimeInMillis() - user.lastSeen) + 1000, 2) + ")");
            }
        }

        @Override
        public void onFinish() {
            // Clears the field so onDestroy skips cancelling a timer that has already finished.
            durationTimer = null;
        }
    }
}
