/*
 * Passes the state string of an incoming broadcast to ResidentNotificationManager.restoreState.
 * The test shows that this makes the sender the owner, sets the show flag and replaces the stored
 * config.
 */
package com.bralerix.plugin.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralerix.plugin.BaseToolNotifier;

/**
 * Takes over the state that another theme app's syncState sends.
 */
public class ToolStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra passes null to restoreState.
        ResidentNotificationManager.restoreState(intent.getStringExtra(BaseToolNotifier.EXTRA_STATE));
    }
}
