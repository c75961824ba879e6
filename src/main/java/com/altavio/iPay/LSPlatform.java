/*
 * Static entry points that record the host activity and screen orientation in LSCustomerData and
 * mark LSPlatformData.platformStatus, then forward each call to the shared LSbridge. init sets up
 * ResHelper, the stored activity and landscape flag, and status 1 before the bridge queues its own
 * initialisation, so later calls find that state in place. destroy sets status 2 before the bridge
 * queues teardown. invokeActivity and execute pass their intent and callback straight through, and
 * their results come back asynchronously through the callback's onFinish.
 */
package com.altavio.iPay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altavio.data.LSCustomerData;
import com.altavio.data.LSPlatformData;
import com.altavio.util.ResHelper;

/**
 * 
 * 跨平台
 */
public class LSPlatform{
	
    /**
     * 
     *            初始化所有平台
     */
    public static void init(Activity activity, boolean isLandScape, LSDispatcherCallback callback){
    	ResHelper.init(activity);
    	LSCustomerData.getInstance().setActivity(activity);
    	LSCustomerData.getInstance().setLandScape(isLandScape);
        LSPlatformData.platformStatus = 1;
        LSbridge.getInstance().init(activity, isLandScape, callback);
    }

    /**
     * 
     *            销毁所有平台
     */
    public static void destroy(Context context){
        LSPlatformData.platformStatus = 2;
        LSbridge.getInstance().destroy(context);
    }


    public static void invokeActivity(Context context, Intent intent, LSDispatcherCallback callback){
        LSbridge.getInstance().invokeActivity(context, intent, callback);
    }

    public static void execute(Context context, Intent intent, LSDispatcherCallback callback){
        LSbridge.getInstance().execute(context, intent, callback);
    }
     
}
