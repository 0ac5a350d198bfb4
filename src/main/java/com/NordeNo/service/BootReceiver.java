/*
 * Starts UpdateWeatherService once the device has finished booting, using an explicit intent that
 * names this package and the service class; any other broadcast action is ignored.
 */
package com.NordeNo.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // equals is called on action, so a broadcast that carries no action would throw
        // NullPointerException here.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            String packagename = context.getPackageName();
            String service = UpdateWeatherService.class.getName();
            Intent mintent = new Intent();
            mintent.setComponent(new ComponentName(packagename, service));
            context.startService(mintent);
        }
    }
}
