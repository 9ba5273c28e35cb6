/*
 * History bar fragment for consumer history. It reports its screen name to analytics when created
 * and returns history type 0 to the base class.
 */
package com.i2e1.swapp.fragments;

import android.os.Bundle;

import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;

public class ConsumerHistoryFragment extends HistoryBarFragment {

    public ConsumerHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(getActivity(), "Consumer history list");
    }

    @Override
    public int getHistoryType() {
        return 0;
    }
}
