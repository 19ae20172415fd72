/*
 * Checks the resident notification under Robolectric by driving the real app. App's startup posts
 * notification id 0, and the tests then send system broadcasts, change preferences, click views
 * inflated from the posted RemoteViews and start the resulting activities or services. Static
 * helpers read the posted notification, progress bars and icon resource names, and Launch imports
 * them too. The manager's singleton and channel are statics, so resetStatics clears them after
 * every test. Two preference files matter: the named one holds the show flag, and the default one
 * holds the owner package and the tool config.
 */
package com.bralerix.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.cleaner.BatteryResultActivity;
import com.bralerix.plugin.cleaner.BoostResultActivity;
import com.bralerix.plugin.tools.ToolService;
import com.bralerix.plugin.util.ToolConfig;
import com.bralerix.plugin.util.ToolConfigStore;
import com.ikeyboard.theme.innocent.cute.cat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResidentNotificationManagerTest {

    /**
     * A package name outside this app, used as the other owner and as a sync target.
     */
    private static final String OTHER = "com.other.theme";

    private final App app = (App) RuntimeEnvironment.getApplication();

    private final String own = app.getPackageName();

    /**
     * The show flag lives in this named file, not in the default preferences.
     */
    private final SharedPreferences flagPrefs = app.getSharedPreferences("NEW_SHARED_PREFERENCES", Context.MODE_PRIVATE);

    private final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void resetStatics() {
        // Robolectric makes a new App per test, but static fields survive, so clearing them forces
        // the next App to build a new manager.
        ReflectionHelpers.setStaticField(ResidentNotificationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ResidentNotificationManager.class, "notificationChannel", null);
    }

    static Notification posted(Context context) {
        // Running queued main-thread work first lets updates from broadcasts or preference changes
        // reach the notification manager.
        ShadowLooper.idleMainLooper();
        // Returns the notification with id 0, or null when none is posted, as the cancel tests
        // expect.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static View views(Context context) {
        // apply inflates the RemoteViews into real views, so their state can be read and clicked.
        return posted(context).contentView.apply(context, new FrameLayout(context));
    }

    static int progress(View views, int id) {
        return ((ProgressBar) views.findViewById(id)).getProgress();
    }

    static String icon(View views, int id) {
        ImageView image = views.findViewById(id);
        // The drawable's source resource id is turned into its entry name, such as ic_wifi.
        return views.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private Intent click(int containerId) {
        // performClick fires the view's pending intent, and Robolectric records the resulting
        // start instead of running it.
        views(app).findViewById(containerId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent clickService(int containerId) {
        views(app).findViewById(containerId).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // The recorded service start is run by hand, so ToolService handles the action with start
        // id 1.
        Robolectric.buildService(ToolService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private void savePages(String... pages) {
        ToolConfig c = new ToolConfig();
        c.pages = new ArrayList<>(Arrays.asList(pages));
        ToolConfigStore.save(app, c);
    }

    private static Intent battery(int level, int scale) {
        // Only level and scale are set, so for example battery(45, 50) should show as 90 percent.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void appStartPostsOngoingNotification() {
        Notification notification = posted(app);
        // The notification must be ongoing so that it stays in place.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View views = views(app);
        assertEquals("Battery", ((TextView) views.findViewById(R.id.notification_battery_text)).getText().toString());
        // With no battery broadcast yet, the bar starts full at 100.
        assertEquals(100, progress(views, R.id.notification_battery_pb));
        // The app claims ownership of the tool at startup.
        assertEquals(own, ResidentNotificationManager.getCurrentPackage());
    }

    @Test
    public void batteryBroadcastMovesBar() {
        // A level of 45 of 50 is 90 percent, which the bar must show.
        app.sendBroadcast(battery(45, 50));
        assertEquals(90, progress(views(app), R.id.notification_battery_pb));
    }

    @Test
    public void wifiBroadcastSwapsIconAndAction() {
        // Before any Wi-Fi broadcast the plain icon shows.
        assertEquals("ic_wifi", icon(views(app), R.id.notification_wifi_image));
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        // Enabling Wi-Fi alone changes nothing; the state-changed broadcast is what makes the
        // manager redraw.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals("ic_wifi_selected", icon(views(app), R.id.notification_wifi_image));
        views(app).findViewById(R.id.notification_wifi_container).performClick();
        // With Wi-Fi on, the button's service intent carries the WIFI_OFF action.
        assertEquals("WIFI_OFF", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void showFlagCancelsAndPostsAgain() {
        // Clearing the show flag must cancel the posted notification, and setting it again must
        // post it anew.
        flagPrefs.edit().putBoolean("pref_key_show_notification_tool_show", false).apply();
        assertNull(posted(app));
        flagPrefs.edit().putBoolean("pref_key_show_notification_tool_show", true).apply();
        assertNotNull(posted(app));
    }

    @Test
    public void otherOwnerPostsNothing() {
        // Cancelling the startup notification lets the test detect whether a later post happens.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Another package is now the owner, so this battery change must not post.
        defaultPrefs.edit().putString("pref_key_cur_notification_tool_pkg", OTHER).apply();
        ResidentNotificationManager.getInstance().setBatteryLevel(50);
        assertNull(posted(app));
    }

    @Test
    public void themeButtonOpensSplash() {
        assertEquals(SplashActivity.class.getName(), click(R.id.notification_theme_container).getComponent().getClassName());
    }

    @Test
    public void syncedStateSetsOwnerFlagAndConfigThere() {
        // The list holds an empty name, this package and one other, so only the other package gets
        // a broadcast.
        savePages("", own, OTHER);
        // The config text before sending is kept to compare with what the receiver later stores.
        String sentConfig = ToolConfigStore.load(app).toString();
        ResidentNotificationManager.getInstance().syncState(app);
        // Nothing goes to this package or the empty name.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(OTHER, sent.get(0).getPackage());
        // The receiving app: no owner, the tool hidden, another config.
        defaultPrefs.edit().clear().commit();
        flagPrefs.edit().putBoolean("pref_key_show_notification_tool_show", false).commit();
        savePages("a.b");
        // Delivering the sent intent directly must make the sender the owner, set the show flag to
        // true and replace a.b with the sent config.
        new ToolStateReceiver().onReceive(app, sent.get(0));
        assertEquals(own, ResidentNotificationManager.getCurrentPackage());
        assertTrue(flagPrefs.getBoolean("pref_key_show_notification_tool_show", false));
        assertEquals(sentConfig, ToolConfigStore.load(app).toString());
    }

    @Test
    public void brokenConfigKeepsStoredOne() {
        savePages(own, OTHER);
        String stored = ToolConfigStore.load(app).toString();
        // A config part that is not JSON must leave the stored config unchanged.
        ResidentNotificationManager.restoreState("{broken;true;" + own);
        assertEquals(stored, ToolConfigStore.load(app).toString());
    }

    @Test
    public void stateWithoutOwnerLetsListedPackageClaim() {
        defaultPrefs.edit().putString("pref_key_cur_notification_tool_pkg", OTHER).apply();
        app.getSystemService(NotificationManager.class).cancelAll();
        // The state is the config, then the show flag, then an empty owner, and this package is in
        // the pages list, so it must take ownership and post.
        ResidentNotificationManager.restoreState("{\"pages\":[\"" + own + "\"]};true;");
        assertEquals(own, ResidentNotificationManager.getCurrentPackage());
        assertNotNull(posted(app));
    }

    @Test
    public void wifiButtonSwitchesWifiOffAndOn() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // This broadcast sets the button to WIFI_OFF before the first click.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        clickService(R.id.notification_wifi_container);
        assertFalse(wifi.isWifiEnabled());
        // Without this broadcast the button would still send WIFI_OFF instead of WIFI_ON.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        clickService(R.id.notification_wifi_container);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void mobileDataButtonSwitchesDataAndFlipsIcon() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Data starts off, so the first click sends MOBILE_DATA_ON and the reflected setter turns
        // it on.
        assertEquals("MOBILE_DATA_ON", clickService(R.id.notification_mobile_data_container).getAction());
        assertTrue(telephony.isDataEnabled());
        // No broadcast is needed here, because ToolService updates the manager itself after a
        // successful switch.
        assertEquals("ic_mobile_data_selected", icon(views(app), R.id.notification_mobile_data_image));
        assertEquals("MOBILE_DATA_OFF", clickService(R.id.notification_mobile_data_container).getAction());
        assertFalse(telephony.isDataEnabled());
        assertEquals("ic_mobile_data", icon(views(app), R.id.notification_mobile_data_image));
    }

    @Test
    public void boostStopsOtherAppsAndRedraws() {
        // One foreign process and this app's own; only the foreign package should be stopped.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(OTHER, 2, new String[] {OTHER});
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(own, 1, new String[] {own});
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(self, other));
        Notification before = posted(app);
        BoostResultActivity activity = Robolectric.buildActivity(BoostResultActivity.class, click(R.id.notification_boost_container)).setup().get();
        // The shadow records the last package passed to killBackgroundProcesses.
        assertEquals(OTHER, shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // Only one package is counted, because this app's own package is skipped.
        assertEquals("Apps stopped: 1", ((TextView) activity.findViewById(R.id.result_text)).getText().toString());
        // A different Notification object shows that the manager posted again after the boost.
        assertNotSame(before, posted(app));
    }

    @Test
    public void batteryScreenShowsLevelAndBarFollows() {
        // The sticky 30 percent is what the activity's null-receiver registration returns, and the
        // later non-sticky 100 reaches only live receivers.
        app.sendStickyBroadcast(battery(30, 100));
        app.sendBroadcast(battery(100, 100));
        BatteryResultActivity activity = Robolectric.buildActivity(BatteryResultActivity.class, click(R.id.notification_battery_container)).setup().get();
        assertEquals("Battery: 30%", ((TextView) activity.findViewById(R.id.result_text)).getText().toString());
        // The bar shows 30 despite the 100 broadcast, because the activity's setBatteryLevel call
        // came last.
        assertEquals(30, progress(views(app), R.id.notification_battery_pb));
    }
}
