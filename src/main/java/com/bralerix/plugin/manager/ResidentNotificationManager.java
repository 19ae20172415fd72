/*
 * Keeps one ongoing custom notification with Wi-Fi and mobile-data toggles, a boost meter, a
 * battery meter and a theme shortcut, and redraws it whenever a shown value changes. A single
 * instance holds that state; battery and Wi-Fi broadcasts, the public setters and a listener on
 * the show flag feed it and then call updateNotification. The default preferences record which
 * package owns the notification. updateNotification only writes that record, and only posts, when
 * no owner is recorded or the owner is this app. appendState and restoreState carry the config,
 * the show flag and the owner package as one semicolon-separated string.
 */
package com.bralerix.plugin.manager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ikeyboard.theme.innocent.cute.cat.R;
import com.bralerix.plugin.activity.SplashActivity;
import com.bralerix.plugin.AppConfig;
import com.bralerix.plugin.BaseToolNotifier;
import com.bralerix.plugin.cleaner.BatteryResultActivity;
import com.bralerix.plugin.cleaner.BoostResultActivity;
import com.bralerix.plugin.util.ToolConfig;
import com.bralerix.plugin.util.ToolConfigStore;
import com.bralerix.plugin.util.NetworkUtils;
import com.bralerix.plugin.tools.ToolService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

/**
 * Supplies the BaseToolNotifier hooks (enabled switch, config load and save, owner package, id)
 * and reacts to changes in the private preference file.
 */
public class ResidentNotificationManager extends BaseToolNotifier implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created lazily by either getInstance overload and never released, so the receivers and
     * listener stay registered for the life of the process.
     */
    private static ResidentNotificationManager instance;

    /**
     * Static, so the channel is created at most once per process on Android O and later; below O
     * it stays null.
     */
    private static NotificationChannel notificationChannel;

    /**
     * Fetched lazily inside updateNotification the first time it is needed.
     */
    private NotificationManager notificationManager;

    /**
     * Read once in the constructor through reflection; after that it changes only through
     * setMobileDataEnabled.
     */
    private boolean mobileDataEnabled;

    /**
     * Starts false and is changed only through setWifiEnabled, which wifiReceiver calls on each
     * Wi-Fi state broadcast.
     */
    private boolean wifiEnabled;

    /**
     * Percentage fed to a progress bar whose maximum is 100; it shows full until the first battery
     * broadcast or setBatteryLevel call.
     */
    private int batteryLevel = 100;

    /**
     * -1 means no boost value has been chosen yet; updateNotification picks one on its first
     * successful draw and keeps it after that.
     */
    private int boostLevel = -1;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int oldLevel = batteryLevel;
            // Scales the raw level to a percentage, e.g. level 45 with scale 50 gives 45 * 100 /
            // 50 = 90.
            batteryLevel = (int) (level * 100f / scale);
            // Battery broadcasts also arrive for other changes such as voltage or temperature, so
            // the notification is redrawn only when the percentage differs.
            if (oldLevel != batteryLevel) {
                updateNotification(App.getContext());
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener is registered only on the NEW_SHARED_PREFERENCES file, and only the
        // show-flag key triggers a sync and redraw. restoreState writes this key too.
        if ("pref_key_show_notification_tool_show".equals(key)) {
            syncState(App.getContext());
            updateNotification(App.getContext());
        }
    }

    public void setBatteryLevel(int level) {
        if (batteryLevel != level) {
            batteryLevel = level;
            updateNotification(App.getContext());
        }
    }


    /**
     * Delegates using the application context from App; if that context is null, nothing gets
     * registered.
     */
    private ResidentNotificationManager() {
        this(App.getContext());
    }

    public static synchronized ResidentNotificationManager getInstance() {
        if (instance == null) {
            instance = new ResidentNotificationManager();
        }

        return instance;
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it and
     * return the existing instance.
     */
    public static synchronized ResidentNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResidentNotificationManager(context);
        }

        return instance;
    }

    /**
     * Registers the battery and Wi-Fi receivers and the preference listener.
     *
     * @param context Context
     */
    private ResidentNotificationManager(Context context) {
        // With a null context no receivers or listener are registered, and mobileDataEnabled stays
        // false.
        if (context != null) {
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            mobileDataEnabled = isMobileDataEnabled(context);
            final SharedPreferences prefs = context.getSharedPreferences("NEW_SHARED_PREFERENCES", Context.MODE_PRIVATE);
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body regardless of their textual
     * position, so this receiver already exists when the constructor registers it.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Queries the current Wi-Fi state instead of reading the broadcast extras;
                // setWifiEnabled then redraws only if the value changed.
                setWifiEnabled(NetworkUtils.isWifiEnabled(context));
            }
        }

    };

    public void setMobileDataEnabled(boolean enabled) {
        if (mobileDataEnabled != enabled) {
            mobileDataEnabled = enabled;
            updateNotification(App.getContext());
        }
    }

    public void setWifiEnabled(boolean enabled) {
        if (wifiEnabled != enabled) {
            wifiEnabled = enabled;
            updateNotification(App.getContext());
        }
    }

    /**
     * nextInt(100) yields 0 to 99, clamped to 30..80. For example, 12 becomes 30, 95 becomes 80
     * and 55 stays 55. The notification is redrawn even if the value is unchanged.
     */
    public void randomizeBoostLevel() {
        Random random = new Random(System.currentTimeMillis());
        int level = random.nextInt(100);
        if (level < 30) {
            level = 30;
        }
        if (level > 80) {
            level = 80;
        }
        boostLevel = level;
        updateNotification(App.getContext());
    }

    private boolean isMobileDataEnabled(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getMobileDataEnabled is a hidden method reached by reflection; any failure,
            // including a missing method, gives false.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the recorded owner equals this app's package name.
     */
    public static boolean isCurrentPackage(Context context) {
        String pkgName = context.getPackageName();
        String curPkgName = getCurrentPackage();
        return TextUtils.equals(curPkgName, pkgName);
    }

    /**
     * True whenever any owner package is recorded, whether or not it is this app.
     */
    private static boolean hasCurrentPackage(Context context) {
        String curPkgName = getCurrentPackage();
        return !TextUtils.equals(curPkgName, "");
    }

    @Override
    protected boolean isEnabled() {
        return AppConfig.notificationToolEnabled;
    }

    @Override
    protected ToolConfig loadConfig(Context context) {
        return ToolConfigStore.load(context);
    }

    @Override
    protected void saveConfig(Context context, ToolConfig c) {
        ToolConfigStore.save(context, c);
    }

    @Override
    protected String getCurrentPackage(Context context) {
        return getCurrentPackage();
    }

    @Override
    protected int getNotificationId() {
        return 101;
    }

    @Override
    public String appendState(Context context, String state, String curPkgName) {
        SharedPreferences prefs = context.getSharedPreferences("NEW_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // The show flag defaults to true when it has never been written.
        boolean needShow = prefs != null && prefs.getBoolean("pref_key_show_notification_tool_show", true);
        StringBuilder sb = new StringBuilder();
        // A null or empty state still yields the separators, e.g. state "x", show true and package
        // "com.a" give "x;true;com.a", while an empty state gives ";true;com.a".
        if (!TextUtils.isEmpty(state)) {
            sb.append(state);
        }
        sb.append(";");
        sb.append(Boolean.toString(needShow));
        sb.append(";");
        if (!TextUtils.isEmpty(curPkgName)) {
            sb.append(curPkgName);
        }
        return sb.toString();
    }

    /**
     * Returns "" both when no context is available and when no owner is stored, so callers treat
     * an empty string as "no owner".
     */
    public static String getCurrentPackage() {
        Context context = App.getContext();
        if (context == null) {
            return "";
        }
        String curPkgName = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            curPkgName = pref.getString("pref_key_cur_notification_tool_pkg", "");
        }
        return curPkgName;
    }

    /**
     * Reads fields by position in appendState's order: config, show flag, package. split drops
     * trailing empty strings, so "cfg;true;" yields two elements. args[2] then throws after the
     * first two fields are already set, leaving the package empty.
     */
    public static void restoreState(String state) {
        Context context = App.getContext();
        if (context == null) {
            return;
        }


        // These defaults are what gets written when the state is empty or too short. With an empty
        // state the show flag is stored as false.
        String curPkgName = "";
        boolean needShow = false;
        String cfg = "";
        SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSp == null ? null : defaultSp.edit();
        SharedPreferences prefs = context.getSharedPreferences("NEW_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(state)) {
            try {
                String[] args = state.split(";");
                cfg = args[0];
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false.
                needShow = Boolean.valueOf(args[1]);
                curPkgName = args[2];
            } catch (Exception ignore) {
            }
        }

        // The owner write goes into the editor and is not applied until the end, so the fallback
        // below can still replace it.
        if (editor != null) {
            editor.putString("pref_key_cur_notification_tool_pkg", curPkgName);
        }
        // restore flag
        prefs.edit().putBoolean("pref_key_show_notification_tool_show", needShow).apply();
        // restore cfg
        try {
            // Any parse or save failure is swallowed, and the previously stored config is kept.
            ToolConfig c = ToolConfig.parse(cfg);
            ToolConfigStore.save(context, c);
        } catch (Exception ignore) {
        }

        // When no owner was restored but the stored config contains this app's package, this app
        // claims ownership.
        if (TextUtils.isEmpty(curPkgName)) {
            if (ToolConfigStore.containsPackage(context, context.getPackageName())) {
                if (editor != null) {
                    editor.putString("pref_key_cur_notification_tool_pkg", context.getPackageName());
                }
                // The editor has not been applied yet, so any read of the owner key during this
                // sync still sees the old stored value.
                getInstance().syncState(context);
            }
        }
        if (editor != null) {
            editor.apply();
        }
        // Only a true flag re-posts the notification here; a false flag is handled by the
        // preference listener, if its change fires.
        if (needShow) {
            getInstance().updateNotification(context);
        }
    }

    public void updateNotification(Context context) {
        if (!AppConfig.notificationToolEnabled) {
            return;
        }

        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("NEW_SHARED_PREFERENCES", Context.MODE_PRIVATE);

        SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);

        // As in appendState, a missing flag counts as true.
        boolean needShow = prefs != null && prefs.getBoolean("pref_key_show_notification_tool_show", true);

        boolean hasCurPackage = hasCurrentPackage(context);
        boolean isCurPackage = isCurrentPackage(context);
        // An app may touch the notification only when no owner is recorded or it is the owner. For
        // example, with the owner "" or this package canModify is true; with another package it is
        // false.
        boolean canModify = !hasCurPackage || isCurPackage;
        // Stays empty if building or posting throws, so the ownership write below then records ""
        // and clears ownership.
        String curPackage = "";

        if (needShow && canModify) {
            ensureChannel(context);
            try {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.resident_notification_layout);

                //wifi
                int wifiIconRes = wifiEnabled ? R.drawable.ic_wifi_selected : R.drawable.ic_wifi;
                ToolService.ToolAction wifiAction = wifiEnabled ? ToolService.ToolAction.WIFI_OFF : ToolService.ToolAction.WIFI_ON;
                bindToolAction(context, rv, R.id.notification_wifi_container, R.id.notification_wifi_image, wifiIconRes, ToolService.class, wifiAction);

                //mobile data
                int mobileDataIconRes = mobileDataEnabled ? R.drawable.ic_mobile_data_selected : R.drawable.ic_mobile_data;
                ToolService.ToolAction mobileDataAction = mobileDataEnabled ? ToolService.ToolAction.MOBILE_DATA_OFF : ToolService.ToolAction.MOBILE_DATA_ON;
                bindToolAction(context, rv, R.id.notification_mobile_data_container, R.id.notification_mobile_data_image, mobileDataIconRes, ToolService.class, mobileDataAction);

                //boost
                Random random = new Random(System.currentTimeMillis());
                // A boost level is generated only when none was chosen before, using the same
                // 30..80 clamp as randomizeBoostLevel.
                boolean boostValid = boostLevel != -1;
                if (!boostValid) {
                    int level = random.nextInt(100);
                    if (level < 30) {
                        level = 30;
                    }
                    if (level > 80) {
                        level = 80;
                    }
                    boostLevel = level;
                }

                Intent boostIntent = BoostResultActivity.newIntent(context);
                PendingIntent boostPendingIntent = getActivityIntent(context, boostIntent);

                // Exactly one bar gets filled. Levels above 50 fill the yellow bar, e.g. 65 gives
                // yellow 65 and green 0, while 40 or exactly 50 fill only the green bar.
                int yellowPgLevel = boostLevel > 50 ? boostLevel : 0;
                int greenPgLevel = boostLevel > 50 ? 0 : boostLevel;
                rv.setProgressBar(R.id.notification_boost_image_pb_yellow, 100, yellowPgLevel, false);
                rv.setProgressBar(R.id.notification_boost_image_pb_green, 100, greenPgLevel, false);
                bindClick(rv, R.id.notification_boost_container, R.id.notification_boost_image, R.drawable.ic_boost, boostPendingIntent);

                //battery
                String battery = context.getResources().getString(R.string.notification_bar_battery);
                Intent batteryIntent = BatteryResultActivity.newIntent(context);
                PendingIntent batteryPendingIntent = getActivityIntent(context, batteryIntent);
                rv.setTextViewText(R.id.notification_battery_text, battery);
                rv.setProgressBar(R.id.notification_battery_pb, 100, batteryLevel, false);
                bindClick(rv, R.id.notification_battery_container, R.id.notification_battery_image, R.drawable.ic_battery, batteryPendingIntent);

                //theme
                Intent themeIntent = new Intent(context, SplashActivity.class);
                PendingIntent themePendingIntent = getActivityIntent(context, themeIntent);
                bindClick(rv, R.id.notification_theme_container, R.id.notification_theme_image, R.drawable.ic_theme, themePendingIntent);


                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_status_icon)
                        .setContentTitle("")
                        .setContentText("")
                        .setContent(rv);
                // ensureChannel ran just above on O and later, so the cached channel supplies the
                // id there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(notificationChannel.getId());
                }
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                Notification notification = builder.build();
                // Assigning overwrites every flag the builder set, leaving only the ongoing flag,
                // so the user cannot swipe the notification away.
                notification.flags = NotificationCompat.FLAG_ONGOING_EVENT;
                // Posting under the same id each time replaces the earlier notification instead of
                // adding another.
                notificationManager.notify(0, notification);

                // Reached only after a successful post, marking this app as the owner.
                curPackage = context.getPackageName();
            } catch (Exception ignore) {
            }
        } else {
            // The show flag is off or another app owns the notification. cancelAll removes only
            // this app's notifications, and the stored owner is carried forward unchanged.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager != null) {
                try {
                    notificationManager.cancelAll();
                } catch (Exception ignore) {
                }
            }

            if (defaultSp != null) {
                curPackage = defaultSp.getString("pref_key_cur_notification_tool_pkg", "");
            }
        }

        // Only an app allowed to modify rewrites the owner record, adds the owner package to the
        // config's pages if missing, and then lets the base class sync.
        if (canModify) {
            if (defaultSp != null) {
                defaultSp.edit().putString("pref_key_cur_notification_tool_pkg", curPackage).apply();
            }

            ToolConfig c = ToolConfigStore.load(context);
            // A missing config or page list is replaced with an empty one, so the package can
            // still be recorded.
            if (c == null || c.pages == null) {
                c = new ToolConfig();
                c.pages = new ArrayList<>();
            }
            if (!c.pages.contains(curPackage)) {
                c.pages.add(curPackage);
                ToolConfigStore.save(context, c);
            }
            syncState(context);
        }
    }


    /**
     * Returns null below Android O, where channels do not exist.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(Context context, String channelId, String channelName, String channelDesc, int importance) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDesc);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * Needs a non-null context; the channel is created on the first call on O and later and reused
     * after that.
     */
    private static void ensureChannel(Context context) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = createChannel(context, "ToolManager", "Notification", "", NotificationManager.IMPORTANCE_HIGH);
            }
        }
    }

    private Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        return intent;
    }

    /**
     * Sends the enum constant's name as the intent action to the target service class, then binds
     * it like any other button.
     */
    private void bindToolAction(Context context, RemoteViews rv, int containerId, int imageId, int iconRes, Class<?> cls, ToolService.ToolAction action) {
        Intent intent = createIntent(context, cls);
        intent.setAction(action.name());
        PendingIntent pendingIntent = getServiceIntent(context, intent);
        bindClick(rv, containerId, imageId, iconRes, pendingIntent);
    }

    /**
     * The request code is the current time cut to an int, so it changes between redraws. Intents
     * that differ in component or action stay distinct even when two calls fall in the same
     * millisecond.
     */
    private PendingIntent getActivityIntent(Context context, Intent intent) {
        int id = (int) System.currentTimeMillis();
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same request-code scheme as getActivityIntent, but the PendingIntent starts a service
     * instead of an activity.
     */
    private PendingIntent getServiceIntent(Context context, Intent intent) {
        int id = (int) System.currentTimeMillis();
        return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The icon goes on the image view while the click goes on its container, so the whole
     * container acts as the tap target.
     */
    private void bindClick(RemoteViews rv, int containerId, int imageId, int iconRes, PendingIntent pendingIntent) {
        rv.setImageViewResource(imageId, iconRes);
        rv.setOnClickPendingIntent(containerId, pendingIntent);
    }

}
