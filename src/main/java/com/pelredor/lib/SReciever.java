package com.pelredor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Time-tick receiver: starts SService again on every tick so that the service keeps running.
 */
public class SReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			context.startService(new Intent(context, SService.class));
		}
	}
}
