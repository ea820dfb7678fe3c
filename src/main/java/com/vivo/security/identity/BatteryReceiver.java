/*
 * Holds the battery level as a whole-number percent string in a public field, which stays null
 * until a broadcast with usable extras arrives.
 */
package com.vivo.security.identity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level (in percent) of the last ACTION_BATTERY_CHANGED.
 */
public class BatteryReceiver extends BroadcastReceiver {
    public String batteryPercent;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            // Integer division truncates, so level 37 of scale 50 gives "74"; missing extras (-1)
            // leave the previous value in place.
            batteryPercent = String.valueOf(level * 100 / scale);
        }
    }
}
