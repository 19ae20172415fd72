/*
 * Runs under Robolectric as a demo rather than a check. It builds the splash activity from the
 * launcher intent, then prints the title and the state of every icon, bar and text in the posted
 * notification. It reuses ResidentNotificationManagerTest's helpers, so both inflate the views and
 * find icon names the same way. Nothing is asserted, and a missing view or notification ends the
 * run with an exception.
 */
package com.bralerix.plugin.manager;

import static com.bralerix.plugin.manager.ResidentNotificationManagerTest.icon;
import static com.bralerix.plugin.manager.ResidentNotificationManagerTest.progress;
import static com.bralerix.plugin.manager.ResidentNotificationManagerTest.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bralerix.plugin.activity.SplashActivity;
import com.ikeyboard.theme.innocent.cute.cat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what the splash screen and the resident
 * notification show: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Robolectric creates App from the manifest, so its onCreate has already posted the
        // notification.
        App app = (App) RuntimeEnvironment.getApplication();
        // The launcher intent points at whichever activity the manifest marks as the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, so its layout is inflated
        // before it is read.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Splash screen: " + ((TextView) splash.findViewById(R.id.splash_title)).getText());
        // views idles the main looper first, so queued updates are posted before they are read.
        View views = views(app);
        System.out.println("Resident notification:");
        System.out.println("  Wi-Fi icon: " + icon(views, R.id.notification_wifi_image));
        System.out.println("  Data icon: " + icon(views, R.id.notification_mobile_data_image));
        // Two progress bars back the boost icon, and both values are printed.
        System.out.println("  Boost icon: " + icon(views, R.id.notification_boost_image)
                + ", yellow bar " + progress(views, R.id.notification_boost_image_pb_yellow)
                + ", green bar " + progress(views, R.id.notification_boost_image_pb_green));
        System.out.println("  Battery icon: " + icon(views, R.id.notification_battery_image)
                + ", text \"" + ((TextView) views.findViewById(R.id.notification_battery_text)).getText()
                + "\", bar " + progress(views, R.id.notification_battery_pb));
        System.out.println("  Theme icon: " + icon(views, R.id.notification_theme_image));
    }
}
