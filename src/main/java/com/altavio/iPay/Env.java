/*
 * Finds the private folder of plugin apks under the shared Config context, and the newest apk in
 * it by numeric file name. Config.globalContext must be set before either method runs, or
 * getSdkDir throws NullPointerException.
 */
package com.altavio.iPay;

import android.content.Context;

import com.altavio.apkupdate.Config;

import java.io.File;

/**
 * Where the payment plugin apks live.
 */
public class Env {

    /** Version of the plugin apk bundled with the code, copied out as targetJarCode + ".apk". */
    public static int targetJarCode = 1;

    private static final String SDK_DIR = "ipay_sdk";

    /** The app-private folder holding the plugin apks, made if missing. */
    public static File getSdkDir() {
        return Config.globalContext.getDir(SDK_DIR, Context.MODE_PRIVATE);
    }

    /** The highest N among the N.apk files in the SDK folder, or 0 when there is none. */
    public static int getLocationMaxNewSdk() {
        int max = 0;
        // listFiles gives null when the folder cannot be listed, and that case is treated like an
        // empty folder.
        File[] files = getSdkDir().listFiles();
        if (files == null) {
            return max;
        }
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith(".apk")) {
                continue;
            }
            try {
                // Strips the four-character ".apk" suffix: "12.apk" yields 12. Names like "a.apk"
                // or "1.2.apk" fail to parse and are skipped, and a negative number such as
                // "-3.apk" never beats the starting 0.
                int n = Integer.parseInt(name.substring(0, name.length() - ".apk".length()));
                if (n > max) {
                    max = n;
                }
            } catch (NumberFormatException e) {
                // not an N.apk file
            }
        }
        return max;
    }
}
