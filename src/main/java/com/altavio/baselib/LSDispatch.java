/*
 * Abstract base for a channel dispatcher. Init fills goods from the asset, and until a load
 * succeeds goods stays the empty map it starts as. Both public entry points, dispatchExecute and
 * dispatchInvokeActivity, go through one private router that picks Login, Pay or Exit by the
 * intent's action. Subclasses supply those three methods and read a good's fields from goods.
 */
package com.altavio.baselib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base of a channel's dispatcher: holds the goods table and routes an intent's action
 * (Login, Pay or Exit) to the method of that name.
 */
public abstract class LSDispatch {

    private static final String TAG = "LSDispatch";

    /** The goods table, an asset of the main code: an object keyed by goodID. */
    public static final String GOODS_ASSET = "goods.json";

    /** goodID to that good's fields, "ID" among them. */
    protected HashMap<String, HashMap<String, String>> goods =
            new HashMap<String, HashMap<String, String>>();

    /**
     * Loads the goods table from the assets of context; true when it could. The table in
     * goods is replaced only by a complete load.
     */
    public boolean Init(Context context, Intent intent, Handler handler) {
        try {
            goods = readGoods(context);
            return true;
        } catch (IOException e) {
            // Either failure is only logged, and the method answers false so the caller can decide
            // whether to go on.
            Log.e(TAG, "cannot read " + GOODS_ASSET, e);
        } catch (JSONException e) {
            Log.e(TAG, "bad " + GOODS_ASSET, e);
        }
        return false;
    }

    /**
     * Reads the whole asset into memory, then flattens each good's JSON object into string fields.
     * A good whose value is not a JSON object makes getJSONObject throw, which fails the whole
     * load.
     */
    private static HashMap<String, HashMap<String, String>> readGoods(Context context)
            throws IOException, JSONException {
        InputStream in = context.getAssets().open(GOODS_ASSET);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The finally closes the asset stream even if a read throws; the in-memory byte buffer
        // needs no closing.
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoding waits until every byte is collected, so a multi-byte UTF-8 character split
        // across two 4096-byte reads is still decoded whole.
        JSONObject table = new JSONObject(bytes.toString("UTF-8"));
        HashMap<String, HashMap<String, String>> result =
                new HashMap<String, HashMap<String, String>>();
        Iterator<String> ids = table.keys();
        while (ids.hasNext()) {
            String goodId = ids.next();
            JSONObject good = table.getJSONObject(goodId);
            HashMap<String, String> fields = new HashMap<String, String>();
            Iterator<String> keys = good.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, good.getString(key));
            }
            result.put(goodId, fields);
        }
        return result;
    }

    public void dispatchExecute(Context context, Intent intent, Handler handler) {
        dispatch(context, intent, handler);
    }

    public void dispatchInvokeActivity(Context context, Intent intent, Handler handler) {
        dispatch(context, intent, handler);
    }

    /**
     * Matching is exact and case-sensitive, so "pay" is not "Pay". A null action fails all three
     * equals checks, and an unknown action is only logged, so the handler is never told.
     */
    private void dispatch(Context context, Intent intent, Handler handler) {
        String action = intent.getAction();
        if ("Login".equals(action)) {
            Login(context, intent, handler);
        } else if ("Pay".equals(action)) {
            Pay(context, intent, handler);
        } else if ("Exit".equals(action)) {
            Exit(context, intent, handler);
        } else {
            Log.w(TAG, "no method for action " + action);
        }
    }

    public abstract void Login(Context context, Intent intent, Handler handler);

    public abstract void Pay(Context context, Intent intent, Handler handler);

    public abstract void Exit(Context context, Intent intent, Handler handler);
}
