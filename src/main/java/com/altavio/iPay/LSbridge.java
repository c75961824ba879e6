/*
 * Bridges platform calls to an LSDispatchPay dispatcher through two Android handlers. Each public
 * request method stores the caller's callback, and any intent, in maps keyed by their toString()
 * values. It then posts a message carrying those keys to m_do_handler. The matching doX method
 * looks the intent up, adds actionType and callbackName extras, and hands it to the dispatcher
 * together with callBackDataHandler. When a result intent is posted to callBackDataHandler, its
 * callbackName picks the stored callback, which is removed and given the result string. destroy
 * registers no callback, so nothing is reported back for it.
 */
package com.altavio.iPay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavio.apkupdate.Config;
import com.altavio.dispatch.LSDispatchPay;
import com.altavio.exception.IPayException;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

/**
 * 
 *            该类是用于渠道插件调用的桥接类，这个是核心类
 */
@SuppressLint("ShowToast")
public class LSbridge implements LSStandard{
    /**
     * Shared instance built lazily by getInstance; LSPlatform routes every call through it, so
     * both maps persist between a request and its result.
     */
    private static LSbridge bridge = null;
    /**
     * Class loader that initLoad builds from the apk file it locates or copies.
     */
    private static DexClassLoader dexClassLoader = null;
    /**
     * Classpath prefix for the bundled apk resource; initLoad appends Env.targetJarCode and ".apk"
     * to it.
     */
    private static final String apkpath = "com/altavio/iPay/";
    /**
     * Class on which doAction looks up a public method by name, and payObj is the object it
     * invokes that method on.
     */
    private Class<?> payClazz;
    private Object payObj;

    /**
     * On the first call this creates the bridge and attaches a new LSDispatchPay; later calls
     * return the same object, so a callback stored by one call is still there when its result
     * arrives.
     */
    public static LSbridge getInstance(){
        if (bridge == null){
            bridge = new LSbridge();
            bridge.pay = new LSDispatchPay();
        }
        return bridge;
    }



    /**
     * Both maps are created here so they exist before the first request is queued.
     */
    private LSbridge(){
        callbackMap = new HashMap<String, LSDispatcherCallback>();
        intentMap = new HashMap<String, Intent>(); 
    }


    /**
     * ACTION_INIT 初始化
     */
    public static final int ACTION_INIT = 0x01;
    /**
     * ACTION_INVOKE 调用界面
     */
    public static final int ACTION_INVOKE = 0x02;
    /**
     * ACTION_EXECUTE 交互
     */
    public static final int ACTION_EXECUTE = 0x03;
    /**
     * ACTION_DESTROY 销毁
     */
    public static final int ACTION_DESTROY = 0x04;


    /**
     * DO_INIT 初始化
     */
    public static final int DO_INIT = 0x01;
    /**
     * DO_INVOKE 调用界面
     */
    public static final int DO_INVOKE = 0x02;
    /**
     * DO_EXECUTE 交互
     */
    public static final int DO_EXECUTE = 0x03;
    /**
     * DO_DESTROY 销毁
     */
    public static final int DO_DESTROY = 0x04;

    /**
     *  在这里将拆分的方法实现
     */
    public Handler m_do_handler = new Handler(){
        // Runs queued requests in posting order; msg.obj is the context given to the public
        // method, and the bundle holds the action type and map keys. A handler created without a
        // Looper argument is bound to the thread that constructed the bridge, so the doX methods
        // run there. Values other than the four DO_ codes are ignored.
        public void handleMessage(android.os.Message msg){
            Bundle bundle = msg.getData();
            switch (msg.what){
                case DO_INIT:
                    doInit((Activity)msg.obj,bundle);
                    break;
                case DO_INVOKE:
                    doInvokeActivity((Context)msg.obj, bundle);
                    break;
                case DO_EXECUTE:
                    doExecute((Context)msg.obj, bundle);
                    break;
                case DO_DESTROY:
                    doDestroy((Context)msg.obj, bundle);
                    break;
            }
        };
    };
    /**
     * 回调
     */
    private HashMap<String, LSDispatcherCallback> callbackMap = null;

    /**
     * Holds each caller intent from the public call until its doX step removes it, keyed by
     * intent.toString(); a second intent with the same string queued before the first is processed
     * replaces it in the map.
     */
    private HashMap<String, Intent> intentMap = null;
    /**
     * 
     *            所有回调方法回调数据封装。
     */

    public Handler callBackDataHandler = new Handler(){
        // The result intent must carry the callbackName handed out when the request was queued.
        // Only ACTION_INIT, ACTION_INVOKE and ACTION_EXECUTE complete a callback; any other value,
        // ACTION_DESTROY included, completes nothing.
        public void handleMessage(android.os.Message msg){
            // The posting side must put the result Intent in msg.obj and use the ACTION_ code as
            // msg.what.
            Intent intent = (Intent) msg.obj;
            String callkey = intent.getStringExtra("callbackName");
            String json = intent.getStringExtra("result");
            LSDispatcherCallback callback = null;
            switch (msg.what){
                case ACTION_INIT:
                case ACTION_INVOKE:
                case ACTION_EXECUTE:
                    // The entry is removed before onFinish, so each stored callback is completed
                    // at most once.
                    callback = callbackMap.get(callkey);
                    callbackMap.remove(callkey);
                    callback.onFinish(json);
                    break;
            }
        };
    };
    @Override
    public void init(Activity context, boolean isLandScape, LSDispatcherCallback callback){
        // The same toString() string is written as callbackName below, which is how
        // callBackDataHandler later finds this callback.
        callbackMap.put(callback.toString(), callback);
        Bundle bundle = new Bundle();
        bundle.putInt("actionType", LSbridge.ACTION_INIT);
        bundle.putString("callbackName", callback.toString());
        // Message.obtain takes a pooled message targeted at m_do_handler with the activity as obj,
        // which handleMessage casts back to Activity.
        Message message = Message.obtain(m_do_handler, DO_INIT, context);
        message.setData(bundle);
        m_do_handler.sendMessage(message);
    }
    public void doInit(Activity context, Bundle bundle){
		checkInit();
        // A new intent is built because init takes no caller intent; it carries only the action
        // type and the callback key the result must return in callbackName.
        Intent intent = new Intent();
        intent.putExtra("actionType", bundle.getInt("actionType"));
        intent.putExtra("callbackName", bundle.getString("callbackName"));
        pay.init(context, callBackDataHandler, intent);
    }

    /**
     * No callback is stored and no callbackName is set, so a destroy result reaching
     * callBackDataHandler completes nothing.
     */
    public void destroy(Context context){
        Bundle bundle = new Bundle();
        bundle.putInt("actionType", LSbridge.ACTION_DESTROY);
        Message message = Message.obtain(m_do_handler, DO_DESTROY, context);
        message.setData(bundle);
        m_do_handler.sendMessage(message);
    }
    public void doDestroy(Context context, Bundle bundle){
        Intent intent = new Intent();
        intent.putExtra("actionType", ACTION_DESTROY);
        // The destroy intent carries only actionType.
        pay.destroy(context, callBackDataHandler, intent);
    }
    public void invokeActivity(Context context, Intent intent, LSDispatcherCallback callback){
        // Both keys are toString() values; the intent object itself stays in intentMap until
        // doInvokeActivity fetches it.
        callbackMap.put(callback.toString(), callback);
        intentMap.put(intent.toString(), intent);
        Bundle bundle = new Bundle();
        bundle.putInt("actionType", LSbridge.ACTION_INVOKE);
        bundle.putString("callbackName", callback.toString());
        bundle.putString("intent", intent.toString());
        Message message = Message.obtain(m_do_handler, DO_INVOKE, context);
        message.setData(bundle);
        m_do_handler.sendMessage(message);
    }
    public void doInvokeActivity(Context context, Bundle bundle){
          Log.i("cocos2d-x debug info", "LSridge::doInvokeActivity begin");
        // The lookup uses the key stored by invokeActivity, and the entry is removed so the map
        // does not keep processed intents.
        Intent intent = intentMap.get(bundle.getString("intent"));
        intentMap.remove(bundle.getString("intent"));
        // Extras are added to the caller's own intent object, not a copy, before it goes to the
        // dispatcher.
        intent.putExtra("actionType", ACTION_INVOKE);
        intent.putExtra("callbackName", bundle.getString("callbackName"));
        pay.invokeActivity(context, callBackDataHandler, intent);
    }

    /**
     * Same queuing as invokeActivity, but tagged ACTION_EXECUTE and handled by doExecute.
     */
    public void execute(Context context, Intent intent,LSDispatcherCallback callback){
        callbackMap.put(callback.toString(), callback);
        intentMap.put(intent.toString(), intent);
        Bundle bundle = new Bundle();
        bundle.putInt("actionType", LSbridge.ACTION_EXECUTE);
        bundle.putString("callbackName", callback.toString());
        bundle.putString("intent", intent.toString());
        Message message = Message.obtain(m_do_handler, DO_EXECUTE, context);
        message.setData(bundle);
        m_do_handler.sendMessage(message);
    }
    public void doExecute(Context context, Bundle bundle){
        // Fetches and removes the intent queued by execute, then marks it with the execute action
        // and callback key.
        Intent intent = intentMap.get(bundle.getString("intent"));
        intentMap.remove(bundle.getString("intent"));
        intent.putExtra("actionType", ACTION_EXECUTE);
        intent.putExtra("callbackName", bundle.getString("callbackName"));
        pay.execute(context, callBackDataHandler, intent);
    }

    /**
     * Maps an ACTION_ code to a method name, finds that public method on payClazz with the given
     * parameter types, and invokes it on payObj. Any reflection failure is printed and rethrown as
     * IPayException with the original as cause. An unknown code leaves the name empty, so
     * getMethod("") throws NoSuchMethodException and ends up as IPayException.
     */
    private void doAction(int type, Class<?>[] params, Object[] objParams) throws IPayException {
        String methodName = "";
        switch (type)
        {

        case ACTION_INIT:
            methodName = "init";
            break;

        case ACTION_INVOKE:
            methodName = "invokeActivity";
            break;

        case ACTION_EXECUTE:
            methodName = "execute";
            break;
        case ACTION_DESTROY:
            methodName = "destroy";
            break;
        }
        try
        {
            Method method = payClazz.getMethod(methodName, params);
            method.invoke(payObj, objParams);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            throw new IPayException(e.toString(), e);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            throw new IPayException(e.toString(), e);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            throw new IPayException(e.toString(), e);
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
            throw new IPayException(e.toString(), e);
        }
    }




    /**
     * Dispatcher assigned by getInstance; every doX step forwards its intent to it together with
     * callBackDataHandler.
     */
    private LSDispatchPay pay;

    /**
     * An LSStandard held for callers; getDispatch returns whatever setDispatch last stored, or
     * null before any set.
     */
    private LSStandard dispatch;

    public LSStandard getDispatch(){
        return dispatch;
    }

    public void setDispatch(LSStandard dispatch){
        this.dispatch = dispatch;
    }



    /**
     * 
     *            需要加载动态加密lib包
     */
    private void initLoad() throws Exception{

        try{
            System.out.println("iPay->开始拷贝文件.....");
            // The preferred file is named after this number inside Env.getSdkDir(); for example, 3
            // gives "3.apk".
            int max = Env.getLocationMaxNewSdk();
            File jarTarget = new File(Env.getSdkDir(), max + ".apk");
            // When that file is absent, the bundled resource is copied into the SDK directory
            // under the targetJarCode name, and jarTarget is pointed at that copy instead.
            if (!jarTarget.exists()){
                System.out.println("iPay->开始拷贝文件..1...");
                InputStream sourceFileIs = getClass().getClassLoader()
                        .getResourceAsStream(
                                apkpath + Env.targetJarCode + ".apk");
                // getResourceAsStream may return null; the fallback opens the resource URL's path
                // as a plain file.
                if (sourceFileIs == null){
                    URL fileURL = getClass().getClassLoader().getResource(
                            apkpath + Env.targetJarCode + ".apk");
                    sourceFileIs = new FileInputStream(new File(fileURL
                            .getFile()));
                }
                jarTarget = new File(Env.getSdkDir(), Env.targetJarCode + ".apk");
                // 从资源中拷贝文件当到内部资源中
                FileUtils.copy(sourceFileIs, jarTarget);
            }
            // The loader uses the apk's own directory for optimized dex output, no native library
            // path, and the system class loader as parent.
            if (jarTarget.exists()){
                dexClassLoader = new DexClassLoader(jarTarget.getAbsolutePath(), 
                                                    jarTarget.getParent(), 
                                                    null, 
                                                    ClassLoader.getSystemClassLoader());
            }else{
                //存在于jar中的dex
                jarTarget = new File(Config.globalContext.getFilesDir()
                        .getAbsolutePath(),
                        Env.targetJarCode + ".apk");
                // This branch is reached when no file exists at jarTarget; it uses the app files
                // directory from Config.globalContext and copies the resource only if that file is
                // missing too.
                if (!jarTarget.exists()){
                    InputStream sourceFileIs = getClass().getClassLoader()
                            .getResourceAsStream(
                                    apkpath + Env.targetJarCode + ".apk");
                    if (sourceFileIs == null){
                        URL fileURL = getClass().getClassLoader().getResource(
                                apkpath + Env.targetJarCode + ".apk");
                        sourceFileIs = new FileInputStream(new File(fileURL
                                .getFile()));
                    }
                    // 从资源中拷贝文件当到内部资源中
                    FileUtils.copy(sourceFileIs, jarTarget);
                }

                // 初始化dex的加载器
                dexClassLoader = new DexClassLoader(jarTarget.getAbsolutePath(),
                        jarTarget.getParent(), null,
                        ClassLoader.getSystemClassLoader());
            }
            System.out.println("开始拷贝文件....."+jarTarget.getAbsolutePath());
        }catch (Exception e){
            //如果升级的使用失败，默认就加载jar包里面dex
            e.printStackTrace();

            // Any exception above, including a failed copy or loader creation, falls back to the
            // apk in the app files directory, copying it from resources first if absent.
            File jarTarget = new File(
                    Config.globalContext.getFilesDir().getAbsolutePath(),
                    Env.targetJarCode + ".apk");
            if (!jarTarget.exists()){
                InputStream sourceFileIs = getClass().getClassLoader()
                        .getResourceAsStream(
                                apkpath + Env.targetJarCode + ".apk");
                if (sourceFileIs == null){
                    URL fileURL = getClass().getClassLoader().getResource(
                            apkpath + Env.targetJarCode + ".apk");
                    sourceFileIs = new FileInputStream(new File(fileURL
                            .getFile()));
                }
                // 从资源中拷贝文件当到内部资源中
                FileUtils.copy(sourceFileIs, jarTarget);
            }

            // 初始化dex的加载器
            dexClassLoader = new DexClassLoader(jarTarget.getAbsolutePath(),
                    jarTarget.getParent(), null,
                    ClassLoader.getSystemClassLoader());
        }
    }

	@SuppressLint("NewApi")
	private void checkInit() {
	}


}
