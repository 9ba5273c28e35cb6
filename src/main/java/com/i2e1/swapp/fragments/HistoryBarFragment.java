/*
 * Shows locally stored usage history as a horizontal bar chart with day and month views, plus
 * totals for the last 30 days. onViewCreated binds the views and calls loadHistory, which starts
 * InitialLoadThread. That thread reads the day list, the month list and the summary from
 * LocalDatabaseUtils off the main thread, copies them into dayItems and monthItems, and posts to
 * updateHandler. The handler calls refreshUi on the handler's thread, and refreshUi ends with
 * applyFilter, which fills the adapter from the selected list and sets maxBytes so the bars can be
 * scaled. Subclasses choose the data set through getHistoryType.
 */
package com.i2e1.swapp.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.ConsumerHistoryDetailActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.UsageStats;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class HistoryBarFragment extends Fragment {
    /**
     * Replaced as a whole by the loader thread; refreshUi reads its totalDuration and totalData
     * for the header texts.
     */
    UsageStats summary;
    /**
     * Owned by the fragment and refilled in place by the loader; applyFilter copies one of them
     * into the adapter's own list.
     */
    private ArrayList<UsageStats> dayItems, monthItems;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView chartList;
    private View detailsLayout, bottomLayout, topLayout, chartContainer, dividerView;
    private RadioGroup filterGroup;
    private ProgressBar progressBar;
    private TextView loadingText;
    private TextView durationText, dataUsedText;
    private HistoryBarAdapter adapter;
    /**
     * Largest totalData in the list now shown, or 0 when that list is empty; bindBar divides by it
     * to scale each bar.
     */
    private double maxBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logTagged("UsagePattern", "HistoryBarFragment onCreateView");
        View layoutView = inflater.inflate(R.layout.fragment_history_bar, container, false);
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.logTagged("UsagePattern", "HistoryBarFragment onViewCreated");
        initViews(view);
        loadHistory();
    }

    private void initViews(View view) {
        chartContainer = view.findViewById(R.id.rlParentBarChart);
        dividerView = view.findViewById(R.id.divider_bottom);
        progressBar = (ProgressBar) view.findViewById(R.id.pbHistory);
        // MULTIPLY blends the spinner drawable with the accent colour.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(AppUtils.getColor(getActivity(), R.color.colorAccent),
                        PorterDuff.Mode.MULTIPLY);

        loadingText = (TextView) view.findViewById(R.id.tvLoadHistory);
        // Both indicators start visible; refreshUi hides the spinner and keeps the text only when
        // there are no day rows.
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);

        detailsLayout = view.findViewById(R.id.llHistoryDetails);
        dataUsedText = (TextView) view.findViewById(R.id.tvDataUsed);
        durationText = (TextView) view.findViewById(R.id.tvTotalDuration);
        bottomLayout = view.findViewById(R.id.rlHistoryBottom);
        topLayout = view.findViewById(R.id.tvHistoryTop);
        TextView dataTextInformation = (TextView) view.findViewById(R.id.tvDataUsedInformation);
        TextView dataTypeText = (TextView) view.findViewById(R.id.tvDataHistoryType);
        // Types 0 and 2 are labelled as data used and any other type as data shared; type 2 also
        // shows the top header in place of the bottom one.
        if (getHistoryType() == 0
                || getHistoryType() == 2) {
            dataTextInformation.setText("Data Used in Last 30 Days");
            dataTypeText.setText(getString(R.string.label_data_used));
            if (getHistoryType() == 2) {
                bottomLayout.setVisibility(View.GONE);
                topLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.GONE);
            }
        } else {
            dataTextInformation.setText("Data Shared in Last 30 Days");
            dataTypeText.setText(getString(R.string.label_data_shared));
            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);
        }


        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The pull gesture is disabled, but setRefreshing is still used to show the spinner while
        // loading; the listener would reload if the gesture were enabled.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });

        filterGroup = (RadioGroup) view.findViewById(R.id.rgHistoryOptions);
        // Switching between day and month rebuilds the chart from the lists already loaded, with
        // no new query.
        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                applyFilter();
            }
        });

        // Created before loadHistory starts the thread, because the thread, refreshUi and
        // applyFilter use these lists without null checks.
        dayItems = new ArrayList<>();
        monthItems = new ArrayList<>();

        // Empty placeholder so the field is set before the loader replaces it.
        summary = new UsageStats();

        chartList = (RecyclerView) view.findViewById(R.id.rvBarChart);
        adapter = new HistoryBarAdapter(new ArrayList<UsageStats>());
        // reverseLayout is true, so position 0 sits at the right edge and later items run to the
        // left.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
        chartList.setLayoutManager(layoutManager);
        chartList.setAdapter(adapter);

        // View History Details
        view.findViewById(R.id.rlViewHistoryDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start of the detail range is today at 00:00:00 minus 30 days; milliseconds are
                // not cleared. Example: a click on 31 March at 15:42 gives 1 March 00:00:00.
                Calendar fromDate = Calendar.getInstance();
                fromDate.set(Calendar.MINUTE, 0);
                fromDate.set(Calendar.SECOND, 0);
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.add(Calendar.DATE, -30);

                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("History_Data_Used_Details", "Click on data used details", null);

                Intent intent = new Intent(getActivity(), ConsumerHistoryDetailActivity.class);
                intent.putExtra("EXTRA_PHONE", UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber());
                intent.putExtra("EXTRA_HISTORY_TYPE", getHistoryType() == 0 || getHistoryType() == 2 ? 0 : 1);
                intent.putExtra("EXTRA_SESSION_START", fromDate.getTimeInMillis());
                // The end is sent as -1L, unlike a bar click, which sends a concrete end
                // timestamp.
                intent.putExtra("EXTRA_SESSION_END", -1L);

                startActivity(intent);
            }
        });
    }

    /**
     * Must run on the main thread; updateHandler calls it once a load finishes. The empty check
     * looks only at dayItems, even when the month view is selected.
     */
    public void refreshUi() {

        swipeRefresh.setRefreshing(false);

        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(dayItems.isEmpty() ? View.VISIBLE : View.GONE);
        detailsLayout.setVisibility(dayItems.isEmpty() ? View.GONE : View.VISIBLE);
        chartContainer.setVisibility(dayItems.isEmpty() ? View.GONE : View.VISIBLE);
        dividerView.setVisibility(dayItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (dayItems.isEmpty()) {
            // Type 0 gets the consumer message; every other type, 2 included, gets the provider
            // message.
            loadingText.setText(getHistoryType() == 0
                    ? getString(R.string.message_no_consumer_history) : getString(R.string.message_no_provider_history));
        }
        durationText.setText(AppUtils.formatElapsedTime(summary.totalDuration, 101));
        String[] dataSizeArray = AppUtils.formatDataSize(summary.totalData);
        // formatDataSize returns the value and the unit as two strings, which are joined with a
        // space here.
        dataUsedText.setText(dataSizeArray[0] + " " + dataSizeArray[1]);
        // Runs last so the chart and maxBytes reflect the lists that were just loaded.
        applyFilter();
    }

    /**
     * Any checked id other than rbDay, including no selection, gives the month view. Each call
     * sends analytics events, so both reloads and toggles are recorded.
     */
    public void applyFilter() {
        HashMap<String, String> dimensions = new HashMap<>();

        ArrayList<UsageStats> items;
        if (filterGroup.getCheckedRadioButtonId() == R.id.rbDay) {
            dimensions.put("ViewType", "Day");
            items = dayItems;
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifi_Clicked", "Day View", dimensions);
        } else {
            dimensions.put("ViewType", "Month");
            items = monthItems;
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifi_Clicked", "Month View", dimensions);
        }
        // Linear scan for the peak. Example: totals of 2, 5 and 3 MB give maxBytes = 5 MB, so the
        // 5 MB bar gets the full height.
        if (items.isEmpty()) {
            maxBytes = 0.0;
        } else {
            maxBytes = items.get(0).totalData;
            for (int index = 1; index < items.size(); index++) {
                if (maxBytes < items.get(index).totalData) {
                    maxBytes = items.get(index).totalData;
                }
            }
        }
        // The adapter's list is cleared and refilled, not replaced, so it stays separate from
        // dayItems and monthItems.
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();

        // The map is reused, so Type is added after the ViewType event has been sent; only the
        // History_Bar_Chart event carries both keys.
        if(getHistoryType()==0){
            dimensions.put("Type", "Data Used");
        }else{
            dimensions.put("Type", "Data Shared");
        }
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("History_Bar_Chart", "History filter type", dimensions);
    }

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. The checks drop the update if the fragment was detached while the thread was
     * running.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.logInfo("historyUpdateHandler : " + getHistoryType());
            if (getActivity() == null || adapter == null || !isAdded()) {
                return true;
            }

            Logger.logInfo("historyUpdateHandler before dataSetUpdated");
            refreshUi();
            return true;
        }
    });

    /**
     * Each call starts a new thread. Type 2 does not show the swipe spinner.
     */
    private void loadHistory() {
        Logger.logInfo("fetchHistoryDataSdk");
        // fetch locally history
        if (getHistoryType() != 2) {
            swipeRefresh.setRefreshing(true);
        }
        Logger.logInfo("InitialLoadAsyncTask");
        InitialLoadThread asyncTask = new InitialLoadThread();
        asyncTask.start();
    }

    /**
     * Runs the database reads off the main thread. The query flag is 0 for types 0 and 2 and 1 for
     * every other type; both ranges pass -1L.
     */
    private class InitialLoadThread extends Thread {
        @Override
        public void run() {
            ArrayList<UsageStats> newDayList;
            ArrayList<UsageStats> newMonthList;
            if (getHistoryType() == 0
                    || getHistoryType() == 2) {
                newDayList = LocalDatabaseUtils.getInstance(AppController.getInstance()).getUsageByPeriod(
                        UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                        UsageStats.GranularType.DAY,
                        0, -1L, -1L);
                newMonthList = LocalDatabaseUtils.getInstance(AppController.getInstance()).getUsageByPeriod(
                        UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                        UsageStats.GranularType.MONTH,
                        0, -1L, -1L);
                summary = LocalDatabaseUtils.getInstance(AppController.getInstance()).
                        getUsageByProviderOrConsumer(UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                                0, UsageStats.CumulativeType.LAST_30_DAYS);
            } else {
                newDayList = LocalDatabaseUtils.getInstance(AppController.getInstance()).getUsageByPeriod(
                        UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                        UsageStats.GranularType.DAY,
                        1, -1L, -1L);
                newMonthList = LocalDatabaseUtils.getInstance(AppController.getInstance()).getUsageByPeriod(
                        UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                        UsageStats.GranularType.MONTH,
                        1, -1L, -1L);
                summary = LocalDatabaseUtils.getInstance(AppController.getInstance()).
                        getUsageByProviderOrConsumer(UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                                1, UsageStats.CumulativeType.LAST_30_DAYS);
            }

            // A null result becomes an empty list, so refreshUi shows the empty state instead of
            // failing.
            newDayList = newDayList == null ? new ArrayList<UsageStats>() : newDayList;
            newMonthList = newMonthList == null ? new ArrayList<UsageStats>() : newMonthList;
            // The lists are filled before the message is posted, so the handler sees the new data
            // when it calls refreshUi.
            dayItems.clear();
            dayItems.addAll(newDayList);
            monthItems.clear();
            monthItems.addAll(newMonthList);

            // The callback ignores the message code.
            updateHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Subclass contract: 0 and 2 query with flag 0, other values with 1; 2 also swaps the header
     * layouts and skips the swipe spinner.
     */
    public abstract int getHistoryType();

    private class HistoryBarAdapter extends RecyclerView.Adapter {
        private ArrayList<UsageStats> items;
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        HistoryBarAdapter(ArrayList<UsageStats> items) {
            // A null argument becomes an empty list, so getItemCount and applyFilter's clear and
            // addAll work.
            this.items = items == null ? new ArrayList<UsageStats>() : items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBarHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindBar((BarViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public BarViewHolder createBarHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_bar_item, parent, false);
            return new BarViewHolder(view);
        }

        /**
         * Sets the date label, the size text and the bar weights for one item. It also reads the
         * radio group, so labels follow the current filter.
         */
        public void bindBar(BarViewHolder holder, int position) {
            UsageStats item = items.get(position);
            Calendar itemDate = Calendar.getInstance();
            itemDate.setTimeInMillis(item.startTime);

            if (filterGroup.getCheckedRadioButtonId() == R.id.rbDay) {
                // Day labels look like "5 Mar". Month labels use the year modulo 2000, so March
                // 2024 shows as "Mar' 24".
                holder.dateText.setText(itemDate.get(Calendar.DATE) + " " + itemDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
            } else {
                holder.dateText.setText(itemDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + "' " + (itemDate.get(Calendar.YEAR) % 2000));
            }
            String[] dataSizeArray = AppUtils.formatDataSize(item.totalData);
            holder.valueText.setText(dataSizeArray[0]);
            holder.unitText.setText(dataSizeArray[1]);
            // The real bar gets a share of 0.78 in proportion to totalData / maxBytes, and
            // negativeBar gets the rest, so the two weights always add up to 0.78. Example: 3 MB
            // against a 6 MB peak gives 0.39 and 0.39. When maxBytes is 0, every bar gets 0.
            double weightValue = 0;
            if (maxBytes != 0) {
                weightValue = (item.totalData / maxBytes) * (float) 0.78;
            }
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.actualBar.getLayoutParams();
            param.weight = (float) weightValue;
            holder.actualBar.setLayoutParams(param);
            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.negativeBar.getLayoutParams();
            param2.weight = (float) ((float) 0.78 - weightValue);
            holder.negativeBar.setLayoutParams(param2);

            // A new listener is set on each bind, so a recycled holder opens the item it currently
            // shows.
            holder.barParent.setTag(item);
            BarClickListener listener = new BarClickListener(item);
            holder.barParent.setOnClickListener(listener);
        }

        /**
         * Opens the detail screen for the whole period that the bar covers.
         */
        public class BarClickListener implements View.OnClickListener {
            UsageStats bar;

            public BarClickListener(UsageStats bar) {
                this.bar = bar;
            }

            @Override
            public void onClick(View v) {
                if (this.bar != null) {
                    HashMap<String, String> dimensions = new HashMap<>();
                    SimpleDateFormat aDF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    Intent intent = null;
                    Calendar barDate = Calendar.getInstance();
                    barDate.setTimeInMillis(this.bar.startTime);
                    // Taken before the period adjustments, so the analytics Date is the bar's raw
                    // start, not the period start.
                    Date barDateValue = barDate.getTime();
                    // Moves back to the first day of the year, month or week; a day bar keeps its
                    // own date. Midnight is then set below. Example: a month bar starting 17 March
                    // 10:00 gives 1 March 00:00:00.000.
                    if (UsageStats.GranularType.YEAR == this.bar.granular) {
                        barDate.set(Calendar.DAY_OF_YEAR, barDate.getActualMinimum(Calendar.DAY_OF_YEAR));
                    } else if (UsageStats.GranularType.MONTH == this.bar.granular) {
                        barDate.set(Calendar.DAY_OF_MONTH, barDate.getActualMinimum(Calendar.DAY_OF_MONTH));
                    } else if (UsageStats.GranularType.WEEK == this.bar.granular) {
                        barDate.set(Calendar.DAY_OF_WEEK, barDate.getActualMinimum(Calendar.DAY_OF_WEEK));
                    }
                    barDate.set(Calendar.HOUR_OF_DAY, 0);
                    barDate.set(Calendar.MINUTE, 0);
                    barDate.set(Calendar.SECOND, 0);
                    barDate.set(Calendar.MILLISECOND, 0);
                    long fromDate = barDate.getTimeInMillis();

                    Calendar toDate = Calendar.getInstance();
                    toDate.setTimeInMillis(this.bar.startTime);
                    // Same rule for the end: the last day of the period at 23:59:59.999. Example:
                    // the March bar ends 31 March 23:59:59.999.
                    if (UsageStats.GranularType.YEAR == this.bar.granular) {
                        toDate.set(Calendar.DAY_OF_YEAR, toDate.getActualMaximum(Calendar.DAY_OF_YEAR));
                    } else if (UsageStats.GranularType.MONTH == this.bar.granular) {
                        toDate.set(Calendar.DAY_OF_MONTH, toDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                    } else if (UsageStats.GranularType.WEEK == this.bar.granular) {
                        toDate.set(Calendar.DAY_OF_WEEK, toDate.getActualMaximum(Calendar.DAY_OF_WEEK));
                    }
                    toDate.set(Calendar.HOUR_OF_DAY, 23);
                    toDate.set(Calendar.MINUTE, 59);
                    toDate.set(Calendar.SECOND, 59);
                    toDate.set(Calendar.MILLISECOND, 999);
                    long toLocation = toDate.getTimeInMillis();

                    intent = new Intent(getActivity(), ConsumerHistoryDetailActivity.class);
                    intent.putExtra("EXTRA_PHONE",
                            UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber());
                    // Data used (types 0 and 2) opens the consumer history, any other type the shared one.
                    intent.putExtra("EXTRA_HISTORY_TYPE", getHistoryType() == 0 || getHistoryType() == 2 ? 0 : 1);
                    intent.putExtra("EXTRA_SESSION_START", fromDate);
                    intent.putExtra("EXTRA_SESSION_END", toLocation);
                    startActivity(intent);

                    dimensions.put("Type", "Data Used");
                    dimensions.put("Date", aDF.format(barDateValue));
                    AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("History_Details", "Click on bar chart", dimensions);
                }
            }
        }

        /**
         * Caches the row's child views once per inflated row, so bindBar avoids repeated lookups.
         */
        class BarViewHolder extends RecyclerView.ViewHolder {
            private final TextView valueText;
            private final TextView unitText;
            private final TextView dateText;
            private final View actualBar;
            private final View negativeBar;
            private final View barParent;

            BarViewHolder(View itemView) {
                super(itemView);
                valueText = (TextView) itemView.findViewById(R.id.tvDataValue);
                unitText = (TextView) itemView.findViewById(R.id.tvDataValueUnit);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
                actualBar = itemView.findViewById(R.id.rlActualBar);
                negativeBar = itemView.findViewById(R.id.rlActualBarNegative);
                barParent = itemView.findViewById(R.id.llBarParent);
            }
        }
    }
}
