/*
 * Declares a titled plugin that receives Activity results, plus callbacks it can use to open a
 * link or show a message.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ActivityPlugin {
    String getTitle();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    public static interface PluginCallbacks {
        void openLink(Context ctx, String url);

        void showMessage(String message);
    }
}
