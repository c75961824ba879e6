/*
 * Keeps the application context rather than the activity, so the static field does not hold the
 * activity alive.
 */
package com.altavio.util;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the host app's context, whose resources the bridge uses, since it has no R of the game.
 */
public class ResHelper {

    private static Context context;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }
}
