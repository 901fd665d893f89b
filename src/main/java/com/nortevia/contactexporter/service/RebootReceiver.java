package com.nortevia.contactexporter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortevia.contactexporter.custom.AppDebugLog;

/*
 * This class is used to receive the reboot broadcast. As soon as this class receives it,
 * it will start Starter service.
 */
public class RebootReceiver  extends BroadcastReceiver{
	/**
	 * No action check is made here, so every broadcast delivered to this receiver, not only the
	 * reboot one, starts StarterService.
	 */
	@Override
	public void onReceive(Context context,Intent intent) {
		AppDebugLog.println("In RebootReceiver : ");
			
		// Intent of Starter Service, marked as coming from a reboot.
		Intent startIntent = new Intent(context, StarterService.class);
		startIntent.putExtra("rebootIntent", "rebootIntent");
		context.startService(startIntent);
	}
}
