/*
 * Broadcasts the tool's state to the other packages named in the stored config. A subclass
 * supplies the on switch, config loading and saving, the current owner package and the state text
 * through the abstract hooks. syncState calls isEnabled, then loadConfig, then appendState on the
 * config's JSON, and sends the result once per listed package. Nothing is sent when the tool is
 * off, no config is stored, or the config has no page list.
 */
package com.bralerix.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bralerix.plugin.util.ToolConfig;

/**
 * Shares the tool's state with the maker's other theme apps that are listed in the config pages.
 */
public abstract class BaseToolNotifier {

    /**
     * Receivers in the other packages must filter on this action, and setPackage below limits each
     * intent to a single package.
     */
    public static final String ACTION_SYNC_STATE = "com.bralerix.plugin.action.SYNC_STATE";

    public static final String EXTRA_STATE = "state";

    protected abstract boolean isEnabled();

    protected abstract ToolConfig loadConfig(Context context);

    protected abstract void saveConfig(Context context, ToolConfig c);

    protected abstract String getCurrentPackage(Context context);

    protected abstract int getNotificationId();

    public abstract String appendState(Context context, String state, String curPkgName);

    /**
     * Sends the state to every package in the config pages except this one and the empty name.
     */
    public void syncState(Context context) {
        if (!isEnabled()) {
            return;
        }
        ToolConfig c = loadConfig(context);
        if (c == null || c.pages == null) {
            return;
        }
        // The config's JSON text comes first and appendState decides how the current package is
        // added, so its format must match what the receiving side splits apart.
        String state = appendState(context, c.toString(), getCurrentPackage(context));
        for (String pkg : c.pages) {
            if (TextUtils.isEmpty(pkg) || pkg.equals(context.getPackageName())) {
                continue;
            }
            Intent intent = new Intent(ACTION_SYNC_STATE);
            intent.setPackage(pkg);
            intent.putExtra(EXTRA_STATE, state);
            context.sendBroadcast(intent);
        }
    }
}
