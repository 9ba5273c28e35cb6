/*
 * Shows the user's Wi-Fi data usage screen. After the layout is inflated, initViews wires the
 * buttons, loads a feed page into a hidden WebView and places two child fragments. Each onResume
 * starts a UsageLoadTask. That task reads today's, this week's and this month's totals from the
 * local database on a background thread and stores them in the fragment's fields. It then writes
 * each total as a number and a unit into the text views on the UI thread. UsageWebViewClient keeps
 * error-page navigations inside the WebView, opens every other link externally, blanks the page on
 * load errors and reveals the WebView when a page finishes.
 */
package com.i2e1.swapp.fragments;

import com.i2e1.swapp.util.UrlUtils;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.HistoryActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.UsageStats;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.util.HashMap;

public class MyWifiUsageFragment extends BaseFragment {

    /**
     * Each amount is split across a value view and a unit view, filled from elements 0 and 1 of
     * the array returned by AppUtils.formatDataSize.
     */
    private TextView dataUsedToday, dataUsedUnitToday, dataUsedWeek, dataUsedUnitWeek, dataUsedMonth, dataUsedUnitMonth;
    private ProgressBar progressBar;
    /**
     * UsageLoadTask writes these in its background step and reads them in its post-execute step. A
     * null query result leaves the earlier value, so previously shown totals stay on screen.
     */
    private UsageStats todayUsage, weekUsage, monthUsage;
    private View consumptionLayout;
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_wifi_usage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound here, before onResume, because the UsageLoadTask started there
        // touches progressBar and the text views.
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh task runs on every resume, so the totals are re-read each time the screen
        // returns.
        new UsageLoadTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarDataConsumption);
        // Tints the indeterminate spinner with the accent color by multiplying it over the
        // drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(getActivity(), R.color.colorAccent), android.graphics.PorterDuff.Mode.MULTIPLY);

        dataUsedToday = (TextView)view.findViewById(R.id.tvDataUsedToday);
        dataUsedUnitToday = (TextView)view.findViewById(R.id.tvDataUsedUnitToday);
        dataUsedWeek = (TextView)view.findViewById(R.id.tvDataUsedWeek);
        dataUsedUnitWeek = (TextView)view.findViewById(R.id.tvDataUsedUnitWeek);
        dataUsedMonth = (TextView)view.findViewById(R.id.tvDataUsedMonth);
        dataUsedUnitMonth = (TextView)view.findViewById(R.id.tvDataUsedUnitMonth);

        consumptionLayout = view.findViewById(R.id.llWifiConsumption);

        view.findViewById(R.id.btnMoreWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GetWifiListActivity.class);
                // Started through the host activity, so the activity's onActivityResult, not this
                // fragment's, receives request code 192.
                getActivity().startActivityForResult(intent, 192);

                HashMap<String, String> gData = new HashMap<>();
                gData.put("Button", "Clicked");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifi_Clicked", "More Wifi Signals Clicked", gData);
            }
        });

        view.findViewById(R.id.btnHistoryDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                startActivity(intent);
            }
        });

        webView = (WebView) view.findViewById(R.id.webView);
        // The WebView stays hidden until UsageWebViewClient.onPageFinished shows it, so nothing
        // appears while the page loads.
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(0);
        webView.setBackgroundResource(R.color.common_background);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new UsageWebViewClient());
        // The phone number, MAC address and app id from the session are appended as raw query
        // values.
        String url = UrlUtils.host("https://www.hotspot-portal.example/Feeds")+
                "?mobile="+session.getPhoneNumber()+
                "&macid="+WifiServiceManager.getMacAddress(getActivity(), false)+
                "&app_id="+session.getUuid();
        Logger.logTagged("fatal", "Url : " + url);
        webView.loadUrl(url);

        Fragment wifiConnectionFragment = new WifiConnectionFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_SHOW_DATA_USAGE", true);
        wifiConnectionFragment.setArguments(args);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        // Both replacements go into one transaction, committed once, so the two child fragments
        // are added together.
        fragmentTransaction.replace(R.id.fragmentUsagePattern, new UsagePatternHistoryFragment());
        fragmentTransaction.replace(R.id.fragmentWifiConnection, wifiConnectionFragment).commit();

        // The consumption section is made visible only when the session reports history; otherwise
        // it keeps the visibility the layout declares.
        if(session.hasHistory()) {
            consumptionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides which navigations stay inside the WebView and handles page errors.
     */
    public class UsageWebViewClient extends WebViewClient {

        public UsageWebViewClient() {
            super();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Prefixing an empty string turns the Uri into its string form for the contains check.
            String url = ""+request.getUrl();
            // A URL that lacks the error-pages prefix goes to an external viewer, and returning
            // true stops the WebView from loading it. Only error pages load in place, because they
            // return false.
            if(!url.contains("https://www.hotspot-portal.example/ErrorPages/")){
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                openExternal(intent);
                return true;
            }
            return false;
        }

        /**
         * Same rule as the request overload, for the string-based callback used on older
         * platforms.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!url.contains("https://www.hotspot-portal.example/ErrorPages/")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                openExternal(intent);
                return true;
            }
            return false;
        }

        /**
         * getContext returns null once the fragment is detached; the link is then dropped instead
         * of opened.
         */
        private void openExternal(Intent intent) {
            Context context = getContext();
            if (context != null) {
                AppUtils.openExternal(context, intent);
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // Only a main-frame failure blanks the page. A failed image or script leaves the
            // loaded content in place.
            if (request.isForMainFrame()) {
                webView.loadUrl("about:blank");
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // This overload blanks the page for every error it receives.
            webView.loadUrl("about:blank");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Drops the background resource applied in initViews and makes the view transparent
            // before showing it. The about:blank load after an error also ends here, so a blank
            // WebView becomes visible.
            webView.setBackground(null);
            webView.setBackgroundColor(0);
            webView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Loads the three usage totals off the UI thread and shows the progress bar until they are
     * displayed.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            LocalDatabaseUtils dbManager = LocalDatabaseUtils.getInstance(AppController.getInstance());

            UsageStats todayUsage = dbManager.getUsageByProviderOrConsumer(
                    UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                    0,
                    UsageStats.CumulativeType.TODAY);

            UsageStats weekUsage = dbManager.getUsageByProviderOrConsumer(
                    UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                    0,
                    UsageStats.CumulativeType.THIS_WEEK);

            UsageStats monthUsage = dbManager.getUsageByProviderOrConsumer(
                    UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber(),
                    0,
                    UsageStats.CumulativeType.THIS_MONTH);

            // The locals shadow the fields of the same name. The fragment's fields are assigned
            // only for non-null results.
            if (todayUsage != null)
                MyWifiUsageFragment.this.todayUsage = todayUsage;

            if (weekUsage != null)
                MyWifiUsageFragment.this.weekUsage = weekUsage;

            if (monthUsage != null)
                MyWifiUsageFragment.this.monthUsage = monthUsage;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The views are updated only once progressBar has been bound.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);

                if (todayUsage != null) {
                    // The formatted value goes to the number view (element 0) and the unit goes to
                    // the unit view (element 1).
                    String[] result = AppUtils.formatDataSize(todayUsage.totalData);
                    dataUsedToday.setText(result[0]);
                    dataUsedUnitToday.setText(result[1]);
                }

                if (weekUsage != null) {
                    String[] result = AppUtils.formatDataSize(weekUsage.totalData);
                    dataUsedWeek.setText(result[0]);
                    dataUsedUnitWeek.setText(result[1]);
                }

                if (monthUsage != null) {
                    String[] result = AppUtils.formatDataSize(monthUsage.totalData);
                    dataUsedMonth.setText(result[0]);
                    dataUsedUnitMonth.setText(result[1]);
                }
            }
        }
    }
}
