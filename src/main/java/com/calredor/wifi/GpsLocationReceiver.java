/*
 * Turns a location provider change into a ListMarker event on the default EventBus; any other
 * broadcast action is only logged.
 */
package com.calredor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.i2e1.calredor.event.ListMarker;
import com.i2e1.swapp.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class GpsLocationReceiver extends BroadcastReceiver{
	public GpsLocationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.logInfo("GpsLocationReceiver action : " + action);

		// The constant's equals is called, so a null action is skipped without an exception.
		if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
			EventBus.getDefault().post(new ListMarker());
		}
	}

}
