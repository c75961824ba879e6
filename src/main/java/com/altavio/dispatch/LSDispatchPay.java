/*
 * Sets up the mm Purchase SDK and places orders with it, keeping the handler and intent pairs that
 * IAPListener later uses to send results back. init must succeed before Pay, because Pay uses the
 * purchase and iapListener objects that init creates. Pay looks up the pay code for the good,
 * records the amount under that code in moneyMap, saves its handler and intent, and only then
 * places the order.
 */
package com.altavio.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.altavio.baselib.LSDispatch;

import java.util.HashMap;

import mm.purchasesdk.Purchase;

public class LSDispatchPay extends LSDispatch {
	
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	
	private IAPListener iapListener = null;
	private Purchase purchase;
	
	/**
	 * These are written by init and Pay and read by IAPListener, and each Pay call replaces the
	 * pay pair, so a billing result goes to the latest caller.
	 */
	public Handler initHandler;    // init
	public Intent initIntent;      // init
	public Handler payHandler;     // pay
	public Intent payIntent;       // pay

	public void init(Activity context, Handler handler, Intent intent){
		Log.i("cocos2d-x debug info", "LSDispatchPay::init begin");
		// init
		if(Init(context, intent, handler)){
			initHandler = handler;
			initIntent = intent;
			// trigger init
			if(iapListener == null){
				iapListener = new IAPListener(context, this);
			}
			purchase = Purchase.getInstance();
			// A failure in setAppInfo is only printed, and init still goes on to purchase.init.
			try {
				purchase.setAppInfo(APPID, APPKEY);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}

			Log.i("cocos2d-x debug info", "purchase::init");
			// 初始化购买实例
			purchase.init(context, iapListener);
		}	
	}
	
	public void destroy(Context context, Handler handler, Intent intent) {
	}

	public void invokeActivity(Context context, Handler handler, Intent intent) {
		super.dispatchInvokeActivity(context, intent, handler);
	}
	
	public void execute(Context context, Handler handler, Intent intent) {
		super.dispatchExecute(context, intent, handler);
	}

	public void Login(Context context, Intent intent, Handler handler) {
		
	}

	/**
	 * The keys are pay codes with their first character dropped, and the values are the intent's
	 * total, which is 0 when absent.
	 */
	public HashMap<String, Integer> moneyMap = new HashMap<String, Integer>();
	
	public void Pay(Context context, Intent intent, Handler handler) {
		Log.i("cocos2d-x debug info", "pay for mm");
		String goodId = intent.getStringExtra("goodID");
		int money = intent.getIntExtra("total", 0);
		String userId = intent.getStringExtra("PAY_UID");
		String productId = intent.getStringExtra("PRODUCTID");
		String channelId = intent.getStringExtra("CHANNELID");
		String transmission = null;
		StringBuffer sb = new StringBuffer();
		//组合成userId+productId+channelId
		sb.append(userId);
		sb.append(productId);
		sb.append(channelId);
		transmission = sb.toString();
		Log.i("cocos2d-x debug info",
				"goodId="+goodId+",userId="+userId+",productId="+productId+",channelId="+channelId
				+",transmission="+transmission+",money ="+money);
		// goods must hold an entry for goodID; otherwise map is null and the next line throws.
		HashMap<String,String> map = goods.get(goodId);
		String payCode =map.get("ID");
		// Drops the first character, so an ID of "X123" becomes "123", and an empty ID throws.
		payCode = payCode.substring(1);
		this.moneyMap.put(payCode, money);
		Log.i("cocos2d-x debug info", "===============payCode = "+payCode);	
		//保存所要使用的handle
		payHandler = handler;
		payIntent = intent;
		// Orders a quantity of 1 and passes the joined IDs along with the order.
		purchase.order(context, payCode, 1, transmission,false, iapListener);
	}

	public void Exit(Context context, Intent intent, Handler handler) {
		
	}
}
