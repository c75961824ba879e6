/*
 * Forwards the two log-report broadcasts to LogreportHandler by re-targeting the received intent
 * as a service start, so its action and extras arrive in the service's onStart.
 */
package valledor.framework.logreport.monitor.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ListenerLogreport extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("ListenerLogreport", "enter");
		String action = intent.getAction();
		// Broadcasts without an action are ignored.
		if (action == null) {
			return;
		} else {
            Log.v("ListenerLogreport", "action = " + action);
		}
		if ("saf.framework.logreport.action.SERVICE_MONITOR_CRASH_ERROR".equals(action))
		{
			Log.e("ListenerLogreport", action);
			String info = intent.getStringExtra("ERROR");
			Log.v("ListenerLogreport", "info = " + info);
			// setClass keeps the intent's action, which the service matches on, and the ERROR
			// extra is put back with the value just read.
			intent.setClass(context, LogreportHandler.class);
		    intent.putExtra("ERROR", info);
			context.startService(intent);
		}
		
		if ("saf.framework.logreport.monitor.handler.ACTION_SENDREPORT".equals(action))
		{
			Log.e("ListenerLogreport", action);
			intent.setClass(context, LogreportHandler.class);
			context.startService(intent);
		}
	}
	
}
