/*
 * Reads the current charge from the sticky battery broadcast and turns it into a percent. It then
 * stores that percent in the resident notification's manager and shows it in the result text.
 */
package com.bralerix.plugin.cleaner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bralerix.plugin.manager.ResidentNotificationManager;
import com.ikeyboard.theme.innocent.cute.cat.R;

/**
 * Shows the battery level and hands it to the resident notification.
 */
public class BatteryResultActivity extends Activity {

    /**
     * NEW_TASK is required when the caller is not an activity, such as the application context.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BatteryResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Registering a null receiver only returns the last sticky battery intent and listens for
        // nothing.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Multiplying by 100f before dividing keeps the fraction: level 45 of scale 50 gives 90,
        // and level 30 of scale 100 gives 30.
        int batteryLevel = (int) (level * 100f / scale);
        ResidentNotificationManager.getInstance().setBatteryLevel(batteryLevel);
        TextView text = findViewById(R.id.result_text);
        text.setText(getString(R.string.battery_result, batteryLevel));
    }
}
