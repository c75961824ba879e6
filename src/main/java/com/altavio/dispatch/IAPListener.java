/*
 * Receives callbacks from the mm purchase SDK and turns its init and billing results into JSON
 * result strings posted to the handlers that LSDispatchPay keeps. Billing codes 102 and 104 count
 * as success and report the trade ID and the amount that Pay recorded for the pay code. Every
 * other code reports status 1 with order "0" and money 0. Each message takes its callback name and
 * message code from the intent stored by LSDispatchPay.init or Pay, so those fields must be set
 * before the SDK calls back.
 */
package com.altavio.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.altavio.baselib.util.JsonBuilder;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "IAPListener";

	private Context context;
	private LSDispatchPay lsdispatchPay;

	public IAPListener(Context context, LSDispatchPay lsdispatchPay) {
		this.context = context;
		this.lsdispatchPay = lsdispatchPay;
	}

	public void onAfterApply() {

	}

	public void onAfterDownload() {

	}

	public void onBeforeApply() {

	}

	public void onBeforeDownload() {

	}

	/**
	 * The success path needs the SDK's Paycode to match a key that Pay put in moneyMap; for an
	 * unknown code, get returns null and intValue throws.
	 */
	public void onBillingFinish(int code, HashMap arg1) {

		// 102 与 104 视为支付成功
		if (code == 102
				|| code == 104) {
			Log.i("cocos2d-x debug info", "IAPListener::onBillingFinish success");
			
			int status = 0;
			// String.valueOf turns a missing TradeID or Paycode into the text "null" rather than
			// throwing.
			String tradeId = String.valueOf(arg1.get("TradeID"));
			String payCode = String.valueOf(arg1.get("Paycode"));
			// the order info
			JsonBuilder jb = new JsonBuilder();
			jb.put("node", 2002);
			jb.put("status", status);
			jb.put("order", tradeId);
			jb.put("money", lsdispatchPay.moneyMap.get(payCode).intValue());
			jb.put("state", 0);
			// receive listener handler.
			String handler = lsdispatchPay.payIntent
					.getStringExtra("callbackName");
			// data
			Intent data = new Intent();
			data.putExtra("callbackName", handler);
			data.putExtra("result", jb.toJsonString());
			// The message code is the pay intent's actionType, or 0 when that extra is absent, and
			// the message object is the data intent.
			lsdispatchPay.payHandler.sendMessage(Message.obtain(lsdispatchPay.payHandler,
					lsdispatchPay.payIntent.getIntExtra(
							"actionType", 0), data));
		} else {
			Log.i("cocos2d-x debug info", "IAPListener::onBillingFinish fail");

			// A failed payment still reaches the same callback, so the caller tells the outcome
			// apart by status 1, not by a missing reply.
			int status = 1;
			// the order info
			JsonBuilder jb = new JsonBuilder();
			jb.put("node", 2002);
			jb.put("status", status);
			jb.put("order", "0");
			jb.put("money", 0);
			jb.put("state", 0);
			// receive listener handler.
			String handler = lsdispatchPay.payIntent
					.getStringExtra("callbackName");
			// data
			Intent data = new Intent();
			data.putExtra("callbackName", handler);
			data.putExtra("result", jb.toJsonString());
			lsdispatchPay.payHandler.sendMessage(Message.obtain(lsdispatchPay.payHandler,
					lsdispatchPay.payIntent.getIntExtra(
							"actionType", 0), data));
		}
	}

	/**
	 * The code argument is never read, so init is always reported as status 0.
	 */
	public void onInitFinish(int code) {
		Log.i("cocos2d-x debug info", "IAPListener::onInitFinish begin");
		
		int status = 0;
		// the order info
		JsonBuilder jb = new JsonBuilder();
		jb.put("node", 1000);
		jb.put("status", status);
		jb.put("state", 0);
		// receive listener handler.
		String handler = lsdispatchPay.initIntent
				.getStringExtra("callbackName");
		// data
		Intent data = new Intent();
		data.putExtra("callbackName", handler);
		data.putExtra("result", jb.toJsonString());
		// Replies go to the handler and intent saved by init, not to the pay ones.
		lsdispatchPay.initHandler.sendMessage(Message.obtain(lsdispatchPay.initHandler,
				lsdispatchPay.initIntent.getIntExtra("actionType",
						0), data));
	}

	public void onQueryFinish(int arg0, HashMap arg1) {

	}

	public void onUnsubscribeFinish(int arg0) {

	}

}
