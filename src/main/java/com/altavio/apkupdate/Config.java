/*
 * Holds the one application context that Env resolves the plugin folders against.
 */
package com.altavio.apkupdate;

import android.content.Context;

public class Config {

    /** The application context that the plugin loading works in. */
    public static Context globalContext;
}
