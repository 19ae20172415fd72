/*
 * Holds a compile-time switch that turns the resident notification tool on or off.
 */
package com.bralerix.plugin;

public class AppConfig {

    /** Switches the resident notification tool on for this app. */
    public static final boolean notificationToolEnabled = true;
}
