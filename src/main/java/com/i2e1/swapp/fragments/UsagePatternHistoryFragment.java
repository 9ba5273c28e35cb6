/*
 * A history-bar fragment that logs its creation under the UsagePattern tag and reports history
 * type 2 to its HistoryBarFragment base.
 */
package com.i2e1.swapp.fragments;

import android.os.Bundle;

import com.i2e1.swapp.util.Logger;

public class UsagePatternHistoryFragment extends HistoryBarFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logTagged("UsagePattern", "UsagePatternHistoryFragment onCreate");
    }

    @Override
    public int getHistoryType() {
        return 2;
    }
}
