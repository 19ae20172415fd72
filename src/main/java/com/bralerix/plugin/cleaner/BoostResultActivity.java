/*
 * Collects every package name in the running process list except this app's own and asks the
 * system to kill each one's background processes. It then calls the manager's randomizeBoostLevel
 * and shows how many packages were handled.
 */
package com.bralerix.plugin.cleaner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bralerix.plugin.manager.ResidentNotificationManager;
import com.ikeyboard.theme.innocent.cute.cat.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stops the background processes of the other running apps and shows how many it stopped.
 */
public class BoostResultActivity extends Activity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BoostResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A set, so a package shared by several processes is killed and counted once; two
        // processes that both list one package give a count of 1.
        Set<String> others = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which leaves the set empty and the count at 0.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                for (String pkg : process.pkgList) {
                    if (!pkg.equals(getPackageName())) {
                        others.add(pkg);
                    }
                }
            }
        }
        for (String pkg : others) {
            activityManager.killBackgroundProcesses(pkg);
        }
        // Called after the kills; the test expects a newly posted notification afterwards.
        ResidentNotificationManager.getInstance().randomizeBoostLevel();
        TextView text = findViewById(R.id.result_text);
        text.setText(getString(R.string.boost_result, others.size()));
    }
}
