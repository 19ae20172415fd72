/*
 * Runs one network switch per start command, choosing it by parsing the intent's action as a
 * ToolAction, and then stops. Wi-Fi goes through WifiManager, and the notification redraws on the
 * system broadcast. Mobile data goes through a reflected TelephonyManager call, and only when that
 * call succeeds is the manager's stored data state updated.
 */
package com.bralerix.plugin.tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.bralerix.plugin.manager.ResidentNotificationManager;

/**
 * Switches Wi-Fi or mobile data for the notification's buttons, then stops.
 */
public class ToolService extends Service {

    /** The start intent's action is the constant's name. */
    public enum ToolAction {
        WIFI_ON, WIFI_OFF, MOBILE_DATA_ON, MOBILE_DATA_OFF
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // valueOf throws IllegalArgumentException for any action that is not exactly a
            // constant's name.
            switch (ToolAction.valueOf(intent.getAction())) {
                case WIFI_ON:
                    setWifiEnabled(true);
                    break;
                case WIFI_OFF:
                    setWifiEnabled(false);
                    break;
                case MOBILE_DATA_ON:
                    setMobileDataEnabled(true);
                    break;
                case MOBILE_DATA_OFF:
                    setMobileDataEnabled(false);
                    break;
            }
        }
        // stopSelf with startId stops only if no newer start has arrived, and START_NOT_STICKY
        // keeps the system from recreating the service after a kill without a pending start.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The system's WIFI_STATE_CHANGED broadcast then redraws the notification. */
    private void setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Reaches TelephonyManager's hidden setter by reflection, as the manager reads the state. A
     * failure changes nothing.
     */
    private void setMobileDataEnabled(boolean enabled) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getMethod finds only public methods, and any lookup or invocation failure is caught
            // below.
            TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(telephonyManager, enabled);
        } catch (Exception e) {
            // Returning here skips the manager update, so the data icon keeps its old state.
            return;
        }
        ResidentNotificationManager.getInstance().setMobileDataEnabled(enabled);
    }
}
