/*
 * On device boot, reads the private "setting" preferences and, when the "sgfdsgfd" flag is on,
 * starts PortSipService with the AUTOLOGIN action through PortSipService.startServiceCompat. Any
 * other broadcast action is ignored.
 */
package com.ellazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ellazo.manager.PortSipService;

import ng.stn.app.enterprise.R;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("setting",
                    Context.MODE_PRIVATE);
            // The resource default applies only while the key has never been written, so a stored
            // false blocks the start even when the default is true.
            if (sharedPreferences != null && sharedPreferences.getBoolean("sgfdsgfd",
                    context.getResources().getBoolean(R.bool.start_at_boottime_default))) {
                Intent service = new Intent(context, PortSipService.class);
                service.setAction("ng.stn.app.enterprise.action.AUTOLOGIN");
                PortSipService.startServiceCompat(context, service);
            }
        }
    }
}
