/*
 * Lifecycle contract of a payment bridge. init runs with the game's activity and orientation,
 * invokeActivity and execute carry intent-based requests, and destroy ends it.
 */
package com.altavio.iPay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The four calls a payment bridge offers a game. Each is queued and carried out on the looper
 * of the bridge's first caller; init, invokeActivity and execute answer through the callback.
 */
public interface LSStandard {

    void init(Activity context, boolean isLandScape, LSDispatcherCallback callback);

    /**
     * Takes no callback, so the caller gets no answer for destroy.
     */
    void destroy(Context context);

    void invokeActivity(Context context, Intent intent, LSDispatcherCallback callback);

    void execute(Context context, Intent intent, LSDispatcherCallback callback);
}
