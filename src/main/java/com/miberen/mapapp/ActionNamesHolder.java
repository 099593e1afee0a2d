/*
 * Shares one list of three action name strings, built once at class load and returned as the same
 * object on every call.
 */
package com.miberen.mapapp;

import java.util.List;

public final class ActionNamesHolder {
    public static final ActionNamesHolder INSTANCE;

    private static final List actionNames;

    public static final int maxCount = 8;

    private ActionNamesHolder() {
    }

    static {
        INSTANCE = new ActionNamesHolder();
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        actionNames = java.util.Arrays.asList(new String[]{"import", "start_locate_me", "start_trackrecord"});
    }

    public final List getActionNames() {
        return actionNames;
    }
}
