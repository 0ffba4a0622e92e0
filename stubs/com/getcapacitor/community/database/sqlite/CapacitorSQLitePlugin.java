package com.getcapacitor.community.database.sqlite;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Stand-in for the SQLite plugin of npm's @capacitor-community/sqlite, whose SQLCipher engine is
 * native to devices: the two tasks that PluginCallTask runs, each settling its call with the name
 * of the task that ran.
 */
public class CapacitorSQLitePlugin {

    public static void runPrimaryTask(CapacitorSQLitePlugin plugin, PluginCall call) {
        call.resolve(new JSObject().put("task", "primary"));
    }

    public static void runSecondaryTask(CapacitorSQLitePlugin plugin, PluginCall call) {
        call.resolve(new JSObject().put("task", "secondary"));
    }
}
