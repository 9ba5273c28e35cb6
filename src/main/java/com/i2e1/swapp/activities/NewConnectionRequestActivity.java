/*
 * Prompts the hotspot owner to approve or block a device asking to connect, identified by the MAC
 * address in the intent. onCreate registers on EventBus, validates and uppercases the MAC, fixes
 * the countdown start time, starts a ticking auto-reject label, optionally plays the notification
 * sound, and wires four buttons to HotspotSessionManager. While the screen is open, every ItemList
 * event on the main thread is checked for this MAC, and the screen closes once the MAC is no
 * longer listed, or hands over to ConnectionDetailsActivity once the listed client is approved.
 * onDestroy unregisters from EventBus and cancels the timer.
 */
package com.i2e1.swapp.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.i2e1.calredor.event.ItemList;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewConnectionRequestActivity extends AppCompatActivity {
    private String macId;
    private TextView autoRejectView;
    private ConnectionCountdown autoRejectTimer;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_connection_request);

        // Registration happens before the validation exits; calling finish inside onCreate still
        // leads to onDestroy, which unregisters.
        EventBus.getDefault().register(this);

        com.i2e1.swapp.util.AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "New Wi-Fi Connection Request");

        Toolbar appbar = findViewById(R.id.toolbar);
        setSupportActionBar(appbar);
        getSupportActionBar().setTitle(getString(R.string.message_new_connection));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);

        macId = getIntent().getStringExtra("extra_mac_id");

        if (macId == null) {
            finish();
            return;
        }

        // Uppercased before the pattern check; onEventMainThread compares it with client MACs
        // ignoring case.
        macId = macId.toUpperCase();

        // Needs six two-character groups separated by colons, with any characters allowed in each
        // group, and rejects the all-zero address; "aa:bb:cc:dd:ee:ff" passes after uppercasing,
        // while "AABBCCDDEEFF" fails.
        if (!macId.matches("..:..:..:..:..:..") || macId.equals("00:00:00:00:00:00")) {
            finish();
            return;
        }

        // Taking the start time from the caller lets the countdown continue from when the request
        // began instead of restarting whenever the screen opens.
        if (getIntent().hasExtra("EXTRA_START_TIME")) {
            startTime = getIntent().getLongExtra("EXTRA_START_TIME", Calendar.getInstance().getTimeInMillis());
        } else {
            startTime = Calendar.getInstance().getTimeInMillis();
        }

        autoRejectView = (TextView) findViewById(R.id.tvAutoReject);

        // Starts the timer only when none exists yet; onDestroy cancels it and clears the
        // reference.
        if (autoRejectTimer == null) {
            autoRejectTimer = new ConnectionCountdown();
            autoRejectTimer.start();
        }

        if(getIntent().hasExtra("EXTRA_PLAY_NOTIFICATION_SOUND")) {
            if(getIntent().getBooleanExtra("EXTRA_PLAY_NOTIFICATION_SOUND", false)) {
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // MediaPlayer.create returns null when the sound cannot be prepared, hence the
                // null check before start.
                MediaPlayer player = MediaPlayer.create(AppController.getInstance(), notificationSound);
                if (player != null) {
                    player.start();
                }
            }

        }

        final TextView connectedUserName = (TextView) findViewById(R.id.tvConnectedUserName);
        connectedUserName.setText(getIntent().getStringExtra("extra_name"));

        // The button and its label below behave the same way: approve this MAC, then close.
        findViewById(R.id.fabAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotspotSessionManager.getInstance(AppController.getInstance()).approveUser(macId);
                finish();
            }
        });

        findViewById(R.id.labelAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotspotSessionManager.getInstance(AppController.getInstance()).approveUser(macId);
                finish();
            }
        });

        // The reject button and its label both block this MAC, then close.
        findViewById(R.id.fabReject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotspotSessionManager.getInstance(getApplicationContext()).blockUser(macId);
                finish();
            }
        });

        findViewById(R.id.labelReject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotspotSessionManager.getInstance(getApplicationContext()).blockUser(macId);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (autoRejectTimer != null) {
            autoRejectTimer.cancel();
            autoRejectTimer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Subscribe
    public void onEvent(ItemList itemList) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ItemList itemList) {
        if (this == null || macId == null) return;

        boolean found = false;

        ArrayList<ClientSession> clients = itemList.getItems();
        // Linear scan for the MAC in either case; the loop stops at the first hit.
        for (int i = 0; i < clients.size(); i++) {
            if (macId.equalsIgnoreCase(clients.get(i).mac)) {
                found = true;
                // once approved, the connected client's details (limits, disconnect) open from the list
                if (clients.get(i).userState == ClientSession.UserState.PASS) {
                    startActivity(new Intent(this, ConnectionDetailsActivity.class).putExtra("EXTRA_USER", clients.get(i)));
                    finish();
                }
                break;
            }
        }

        // the request is gone from the client list, so close the screen
        if (!found) finish();
    }

    private class ConnectionCountdown extends CountDownTimer {
        public ConnectionCountdown() {
            // A duration of Long.MAX_VALUE with one-second ticks means onTick keeps refreshing the
            // label once per second until cancel is called.
            super(Long.MAX_VALUE, 1000);
        }
        @Override
        public void onTick(long l) {
            // Shows 20000 ms minus the elapsed time, plus 1000 ms; for example, 5000 ms after
            // startTime the value passed to formatDuration is 20000 - 5000 + 1000 = 16000.
            autoRejectView.setText(getString(R.string.message_auto_reject_short) + " " + AppUtils.formatDuration(20000L - (Calendar.getInstance().getTimeInMillis() - startTime) + 1000, 2));
        }
        @Override
        public void onFinish() {
            autoRejectTimer = null;
        }
    }
}
