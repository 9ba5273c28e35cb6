/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast it gets is ignored.
 */
package com.i2e1.calredor.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ForceCloseCleanUpBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
