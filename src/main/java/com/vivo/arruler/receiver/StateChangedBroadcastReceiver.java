/*
 * Refreshes the fragments of an attached HomeActivity when a panel-state broadcast reports the
 * panel as collapsed; until attach is called, and after detach, broadcasts are ignored.
 */
package com.vivo.arruler.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.arruler.ui.home.activity.HomeActivity;

public class StateChangedBroadcastReceiver extends BroadcastReceiver {
    private HomeActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if ("vivo.intent.action.UPSLIDE_PANEL_STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("panel_state");
            if (!TextUtils.isEmpty(state)) {
                // Only the value "collapsed" passes this test; "starting_expand" and every other
                // state are ignored.
                if (!"starting_expand".equals(state) && "collapsed".equals(state)) {

                    if (activity != null) {
                        activity.updateFragments();
                    }
                }
            }
        }

    }

    public void attach(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Drops the activity reference, so the receiver no longer holds the activity and later
     * broadcasts do nothing.
     */
    public void detach() {
        this.activity = null;
    }
}
