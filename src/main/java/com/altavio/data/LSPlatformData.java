/*
 * A single global lifecycle code for the platform.
 */
package com.altavio.data;

public class LSPlatformData {

    /** 0 before init, 1 after LSPlatform.init, 2 after LSPlatform.destroy. */
    public static int platformStatus = 0;
}
