/*
 * Wraps a plugin and a call as a Runnable. When run, it passes them to
 * CapacitorSQLitePlugin.runPrimaryTask if mode is 0, and to runSecondaryTask for any other mode
 * value.
 */
package com.getcapacitor.community.database.sqlite;

import com.getcapacitor.PluginCall;

public final class PluginCallTask implements Runnable {

    public final int mode;
    public final CapacitorSQLitePlugin plugin;
    public final PluginCall call;

    public PluginCallTask(CapacitorSQLitePlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            CapacitorSQLitePlugin.runPrimaryTask(plugin, call);
            return;
        }
        CapacitorSQLitePlugin.runSecondaryTask(plugin, call);
    }
}
