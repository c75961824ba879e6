/*
 * A process-wide singleton that remembers the game's activity and its orientation flag from init,
 * for later reads.
 */
package com.altavio.data;

import android.app.Activity;

/**
 * What the game handed in at init: its activity and whether it runs in landscape.
 */
public class LSCustomerData {

    private static LSCustomerData instance;

    /**
     * Null until setActivity is called.
     */
    private Activity activity;
    private boolean landScape;

    private LSCustomerData() {
    }

    /**
     * Synchronized so two threads calling first at the same time cannot create two instances. The
     * fields themselves are read and written without locking.
     */
    public static synchronized LSCustomerData getInstance() {
        if (instance == null) {
            instance = new LSCustomerData();
        }
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isLandScape() {
        return landScape;
    }

    public void setLandScape(boolean landScape) {
        this.landScape = landScape;
    }
}
