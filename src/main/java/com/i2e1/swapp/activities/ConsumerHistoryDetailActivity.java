/*
 * Shows a list of stored hotspot sessions for one phone number, history type and time window, read
 * from the local database. onCreate reads the intent extras, builds the toolbar, progress bar and
 * list adapter, and then starts a background thread that refills the shared historyItems list. The
 * thread reports back through a handler: message 1 refreshes the list, and message 2 shows a toast
 * and closes the screen. The adapter reads historyItems directly for each row. It parses each
 * session's start and end strings to show a duration and start time, and shows total data used and
 * a display name.
 */
package com.i2e1.swapp.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.HotspotSession;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ConsumerHistoryDetailActivity extends AppCompatActivity {
    /**
     * Query parameters copied from the launching intent in onCreate and passed unchanged to the
     * database lookup in FetchHistoryThread.
     */
    String phoneNumber;
    int historyType;
    long sessionStart;
    long sessionEnd;
    private ProgressBar progressBar;
    private TextView loadHistoryView;
    private RecyclerView historyList;
    private HistoryAdapter adapter;
    private DecimalFormat twoDigitFormat;
    /**
     * Shared between the fetch thread, which clears and refills it, and the adapter, which indexes
     * into it on the main thread.
     */
    private ArrayList<HotspotSession> historyItems;
    /**
     * Built during field initialization, so the handler is tied to the thread that creates the
     * activity. Its callback therefore runs on the main thread, where it may touch views.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // When the adapter is not yet set, the message is consumed with no UI change.
            if (ConsumerHistoryDetailActivity.this == null || adapter == null) {
                return true;
            } else {
                // The progress bar is hidden for every message, before choosing between refresh
                // and close.
                progressBar.setVisibility(View.GONE);
                if (msg.what == 1) {
                    adapter.notifyDataSetChanged();
                } else if (msg.what == 2) {
                    // Message 2 means the query returned no rows, so the screen is not left empty
                    // but closed after the toast.
                    AppUtils.showToast(getApplicationContext(), getString(R.string.message_no_details));
                    ConsumerHistoryDetailActivity.this.finish();
                }
                return true;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Consumer history details");
        // Pads hour and minute values to two digits in bindItem, e.g. 7 becomes "07".
        twoDigitFormat = new DecimalFormat("00");

        phoneNumber = getIntent().getStringExtra("EXTRA_PHONE");
        // A missing type falls back to 0, and missing bounds fall back to -1.
        historyType = getIntent().getIntExtra("EXTRA_HISTORY_TYPE", 0);
        sessionStart = getIntent().getLongExtra("EXTRA_SESSION_START", -1);
        sessionEnd = getIntent().getLongExtra("EXTRA_SESSION_END", -1);
        historyItems = new ArrayList<>();
        initViews();
        // The thread starts only after initViews has created the adapter, so the handler's adapter
        // check passes when the result arrives.
        new FetchHistoryThread().start();
    }

    private void initViews() {
        setupToolbar();
        progressBar = (ProgressBar) findViewById(R.id.pbHistory);
        // MULTIPLY blends the indeterminate drawable with the accent color, tinting the spinner.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        loadHistoryView = (TextView) findViewById(R.id.tvLoadHistory);
        historyList = (RecyclerView) findViewById(R.id.rvHistoryDetail);
        adapter = new HistoryAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(adapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String title = getString(R.string.label_data_used);

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in setupToolbar, closes this screen instead of
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class HistoryAdapter extends RecyclerView.Adapter {
        /**
         * Single-letter fields accept one- or two-digit values, and h is the 1–12 hour paired with
         * an AM/PM marker read in US locale.
         */
        private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        private final DecimalFormat decimalFormat = new DecimalFormat("0.0");


        /**
         * The context argument is not kept; rows are inflated from the parent view's context
         * instead.
         */
        public HistoryAdapter(Context context) {

        }

        protected class HistoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView duration;
            private final TextView dateString;
            private final TextView dataUsed;
            private final TextView name;
            private final TextView nameInitial;
            private final TextView linqIndicator;
            private final View root;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                this.duration = ((TextView) itemView.findViewById(R.id.tvDuration));
                this.dateString = ((TextView) itemView.findViewById(R.id.tvDateString));
                this.dataUsed = ((TextView) itemView.findViewById(R.id.tvDataUsed));
                this.name = ((TextView) itemView.findViewById(R.id.tvName));
                this.nameInitial = ((TextView) itemView.findViewById(R.id.tvNameInitial));
                this.linqIndicator = ((TextView) itemView.findViewById(R.id.tvLinqIndicator));
                this.root = itemView.findViewById(R.id.root);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {bindItem((HistoryViewHolder) holder, position);
    }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public HistoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_provider_history_detail_list_item, parent, false);
            return new HistoryViewHolder(itemView);
        }

        /**
         * Fills one row from historyItems[position]: duration, start time, data size and display
         * name, each chosen with fallbacks.
         */
        public void bindItem(HistoryViewHolder holder, int position) {
            HotspotSession historyItem = historyItems.get(position);

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Duration is the end time minus the start time in milliseconds, formatted by
            // AppUtils.formatElapsedTime. If either string fails to parse, the retry below runs.
            try {
                start.setTime(dateTimeFormat.parse(historyItem.getSessionStartDate()));
                end.setTime(dateTimeFormat.parse(historyItem.getSessionEndDate()));
                holder.duration.setText("Duration: " + AppUtils.formatElapsedTime(end.getTimeInMillis() - start.getTimeInMillis(),102));
            } catch (ParseException e) {
                e.printStackTrace();
                // The second attempt rewrites AM/PM markers as dotted forms and parses again. If
                // that also fails, the duration text is not set for this row.
                try {
                    // Retry with dotted AM/PM markers
                    String startString = historyItem.getSessionStartDate().replaceAll("AM", "A.M.").replaceAll("am", "a.m.").replaceAll("PM", "P.M.").replaceAll("pm", "p.m.");
                    String endString = historyItem.getSessionEndDate().replaceAll("AM", "A.M.").replaceAll("am", "a.m.").replaceAll("PM", "P.M.").replaceAll("pm", "p.m.");

                    start.setTime(dateTimeFormat.parse(startString));
                    end.setTime(dateTimeFormat.parse(endString));
                    holder.duration.setText("Duration: " + AppUtils.formatElapsedTime(end.getTimeInMillis() - start.getTimeInMillis(),102));
                } catch (ParseException e2) {
                    e2.printStackTrace();
                }
            }

            // The start string is parsed again on its own, with the same dotted-marker retry. Its
            // only use is to decide which start-time label branch runs.
            Date dateTime = null;
            try {
                dateTime = dateTimeFormat.parse(historyItem.getSessionStartDate());
            } catch (ParseException e) {
                try {
                    String dateString = historyItem.getSessionStartDate().replaceAll("AM", "A.M.").replaceAll("am", "a.m.").replaceAll("PM", "P.M.").replaceAll("pm", "p.m.");
                    dateTime = dateTimeFormat.parse(dateString);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

            // The label is built from the start calendar rather than calendar. That calendar holds
            // the same parsed start time when the duration parse succeeded.
            if (dateTime != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateTime);

                twoDigitFormat.format(calendar.get(Calendar.HOUR));
                twoDigitFormat.format(calendar.get(Calendar.MINUTE));
                // The format is day, short English month name, year modulo 1000, then hour:minute
                // and the AM/PM marker. Calendar.HOUR runs 0–11, so a 12 PM start prints as "00".
                holder.dateString.setText(getString(R.string.label_starts_at) + " " + start.get(Calendar.DAY_OF_MONTH) + " " + start.getDisplayName(Calendar.MONTH, 1, Locale.ENGLISH) + " '" + (start.get(Calendar.YEAR) % 1000) + ", " + twoDigitFormat.format(start.get(Calendar.HOUR)) + ":" + twoDigitFormat.format(start.get(Calendar.MINUTE)) + " " + start.getDisplayName(Calendar.AM_PM, 1, Locale.ENGLISH));
            } else {
                // When neither parse succeeds, only the label is shown, with no time.
                holder.dateString.setText(getString(R.string.label_starts_at) + " ");

            }

            // Download and upload bytes are summed. The helper returns the value and unit as two
            // array entries, which are joined with a space.
            String[] dataUsage = AppUtils.formatDataSize(historyItem.getDownloadBytes() + historyItem.getUploadBytes());
            holder.dataUsed.setText(dataUsage[0] + " " + dataUsage[1]);

            // The session note is preferred as the name. A coded note that decodes to non-blank
            // text shows the decoded SSID and the indicator. Any other non-blank note is shown as
            // is, and the initial is the first character of the trimmed text.
            final String name = historyItem.getSessionNote();

            if (name != null && !name.trim().isEmpty()) {
                if (SsidCodec.isSsidCoded(name)) {

                    String ssid = SsidCodec.decodeSsid(name);

                    if (ssid != null && !ssid.trim().isEmpty()) {
                        holder.name.setText(ssid.trim());
                        holder.nameInitial.setText(ssid.trim().charAt(0) + "");

                        holder.linqIndicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.name.setText(name);
                        holder.nameInitial.setText(name.trim().charAt(0) + "");

                        holder.linqIndicator.setVisibility(View.GONE);
                    }
                } else {
                    holder.name.setText(name);
                    holder.nameInitial.setText(name.trim().charAt(0) + "");

                    holder.linqIndicator.setVisibility(View.GONE);
                }
            } else {
                // With no usable note, the row falls back to the session's SSID and then to a
                // fixed placeholder, and the initial becomes "-" in both cases.
                if (historyItem.getSsid() != null && !historyItem.getSsid().trim().isEmpty())
                {

                    holder.name.setText(historyItem.getSsid().trim());
                    holder.nameInitial.setText("-");
                }
                else {
                    holder.name.setText("<ssid>");
                    holder.nameInitial.setText("-");
                }

                // The indicator is hidden here because it is only shown for a decoded note.
                holder.linqIndicator.setVisibility(View.GONE);
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the list is null, so the RecyclerView draws no rows.
            return (historyItems != null) ? historyItems.size() : 0;

        }
    }

    /**
     * Runs the database query off the main thread. It replaces the list's contents and then posts
     * message 1 for a non-empty result or message 2 for an empty one.
     */
    private class FetchHistoryThread extends Thread {
        @Override
        public void run() {
            historyItems.clear();
            // The query receives sessionEnd before sessionStart, in the order getLocalHistory
            // takes its arguments here.
            historyItems.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getLocalHistory(AppController.getInstance(),
                    phoneNumber, historyType, sessionEnd, sessionStart));

            if (historyItems.size() > 0) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }
}
