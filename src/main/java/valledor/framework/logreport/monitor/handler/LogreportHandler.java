/*
 * Runs as a service that turns crash broadcasts into stored records and uploads stored records one
 * at a time. A crash intent is parsed into a CrashRecord, a CrashReportTask collects the report
 * JSON, the record is saved through CrashDbManager, and postData starts an upload round; a
 * send-report intent starts a round directly. Each round queries the stored records, sends the
 * first through sendReport and postToServer, and steps through the rest from the HTTP callbacks
 * via SendCallback.onNext. The fields index, pendingCount, currentRecord, currentContent, errorIds
 * and busy are shared by these steps and by the HTTP worker thread.
 */
package valledor.framework.logreport.monitor.handler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import valledor.framework.logreport.monitor.MonitorUtil;
import valledor.framework.logreport.monitor.db.CrashDbManager;
import valledor.framework.logreport.monitor.model.CrashRecord;
import valledor.framework.logreport.monitor.net.HttpPostTask;
import valledor.framework.logreport.monitor.net.HttpPostTask.HttpCallback;
import valledor.framework.logreport.monitor.report.CrashReport;
import valledor.framework.logreport.monitor.report.CrashReportTask;
import valledor.framework.logreport.monitor.report.LogSection;
import valledor.framework.logreport.monitor.report.ReportBuilder;
import valledor.framework.logreport.monitor.report.ReportHeader;

public class LogreportHandler extends Service
{
	private final String TAG = "LogreportHandler";
	
	private String extraKey = "ERROR";
	/**
	 * Created with the service, so it posts to the thread that built it; uploadRecord uses it to
	 * run sendReport off the HTTP worker thread.
	 */
	private Handler handler = new Handler();

	private String currentContent;
	/**
	 * Position in the current query result, raised before each send, so it is one past the record
	 * in flight; a failed send steps it back by one so the next round retries that record.
	 */
	private int index = 0;
	private int pendingCount;
	private CrashRecord currentRecord;
	/**
	 * Ids marked sent during the current round, written to the database in one batch when the
	 * round ends.
	 */
	private List errorIds = new ArrayList();

	/**
	 * True while a round runs; postData returns early while it is set, and every path that ends a
	 * round clears it.
	 */
	boolean busy = false;

	/**
	 * Report body under construction; appendCrashLog edits it in place partway through sendReport.
	 */
	private String result;
	
	private SendCallback pendingCallback;
	private ConnectivityManager connectivityManager;

	/**
	 * Registered in onCreate so both broadcast actions reach this service while it runs.
	 */
	ListenerLogreport receiver = new ListenerLogreport();

	public void onStart(Intent intent,int startId){
		Log.v(TAG, "entering onStart");
		if (intent == null) {
			Log.v(TAG, "intent is null");
			return;
		}
		String action = intent.getAction();
		if (action == null) {
			Log.v(TAG, "action is null");
			return;
		} else {
			Log.v(TAG, "music handler receive action = " + action);
		}
		if ("saf.framework.logreport.action.SERVICE_MONITOR_CRASH_ERROR".equals(action))
		{
			// Null when the ERROR extra is missing, too short or has fewer than three
			// dash-separated parts, and the crash is then dropped.
			final CrashRecord record = parseIntent(intent);
			if (record == null) return;
			final CrashReport crashReport = MonitorUtil.createCrashReport(record);
			Log.e(TAG,"mei.TimeStamp-->" + crashReport.timeStamp);
			CrashReportTask task = new CrashReportTask(crashReport.timeStamp){
				@Override
				public void onCollected(String json) {
					Log.v(TAG, "collecting crash info to DB");
					// The record is stored before postData so that the upload query includes it.
					record.setContent(json);
					record.setTimeStamp(crashReport.timeStamp);
					CrashDbManager.getInstance(LogreportHandler.this).insert(record);
					Log.v(TAG, "enter ACTION_CRASH_ERROR send");
					postData();
					Log.v(TAG,"leave ACTION_CRASH_ERROR send");
				}
				
			};
			task.execute();
		}
		if ("saf.framework.logreport.monitor.handler.ACTION_SENDREPORT".equals(action))
		{
			Log.v(TAG, "enter ACTION_SENDREPORT send");
			postData();
			Log.v(TAG, "leave ACTION_SENDREPORT send");
		}
	}
	

	private void postData() {
		if (busy) {
			Log.v(TAG, "postData busy");
			return;
		}
		
		busy = true;
		
		if (!isNetworkConnected()) {
			busy = false;
			return;
		}
		final List records = CrashDbManager.getInstance(this).queryRecords();
		pendingCount = records.size();
		Log.e(TAG, "--> list size -->" + records.size());
		if (pendingCount == 0) {
			busy = false;
			return;
		}
		// An index left beyond the list ends the round without sending.
		if (index >=pendingCount) {
			busy = false;
			return;
		}
		// Example with three records: this send leaves index at 1, each success runs onNext, which
		// sends elements 1 and 2 and raises index to 3, and the next onNext ends the round.
		currentRecord = (CrashRecord) records.get(index);
		currentContent = currentRecord.getContent();
		index +=1;
		pendingCallback = new SendCallback(){
			@Override
			public void onNext() {
				Log.e(TAG, "add post  -- " + index);
				// Reached only after the last record's send has completed.
				if(index>=records.size()){
					pendingCallback = null;
					index = 0;
					pendingCount = 0;
					int sent = errorIds.size();
					if (errorIds.size()>0) {
						Log.e(TAG, "-->:updateErrorIdList:"+errorIds);
						CrashDbManager.getInstance(LogreportHandler.this).updateErrorIdList(
								(Integer[]) errorIds.toArray(new Integer[0]));
					}
					errorIds.clear();
					List leftRecords = CrashDbManager.getInstance(LogreportHandler.this).queryRecords();
					int size = leftRecords.size();
					Log.e(TAG, "Left list size -->" + leftRecords.size());
					busy = false;
					// Example: 3 queried and 2 sent leaves 1 expected; if 2 remain, a record
					// arrived during the round and another round starts.
					if (size > records.size() - sent) { // only for records stored meanwhile
						postData();
					}
				}
				else{
					// uploadRecord reads element index before it is raised, so a failure's step
					// back by one points at this record.
					uploadRecord(records,index);
					index +=1;
				}
			}

		};
		// The first record is sent with source client, the later ones from uploadRecord with
		// source crash.
		sendReport("client");

	}

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		MonitorUtil.appContext = getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction("saf.framework.logreport.action.SERVICE_MONITOR_CRASH_ERROR");
		filter.addAction("saf.framework.logreport.monitor.handler.ACTION_SENDREPORT");
		this.registerReceiver(receiver, filter);

    	Log.e(TAG, " music handler onCreate");
	}
	
	
	private void sendReport(String sender){
		try {
			ReportBuilder builder = new ReportBuilder();
			ReportHeader header = new ReportHeader();
			fillHeader(header,sender);
			LogSection log = new LogSection();
			result = builder.put("head", header).put("log", log) .build();
                
			// strip all double quotes from the report
			byte[] bytes = result.getBytes();
			byte[] buffer = new byte[bytes.length];   
			int len = 0;   
			for (int i = 0; i < bytes.length; i++)   
			{   
				if (bytes[i] != '"')   
				{   
					buffer[len] = bytes[i];   
					len++;   
				}   
			}   
        		
			// Copies only the kept bytes; the string is converted with the platform default
			// charset both ways.
			bytes = new byte[len];   
			for (int i = 0; i < len; i++)   
			{   
				bytes[i] = buffer[i];   
			}   
			result = new String(bytes);
        		
			result = "DeviceLog="+result;
        		
			Log.e(TAG,"result--> "+result);
			// Runs after quote stripping, since it searches for the unquoted text CrashLog:[]; if
			// that text is absent the report is left unchanged.
			appendCrashLog();
			MonitorUtil.dump(result, "result");

			postToServer(result);
        } catch(Exception e) {
              e.printStackTrace();
              index -=1;
              busy = false;
        }
		
	}
	
	
    protected void appendCrashLog() {
        String old = "CrashLog:[]";
    	byte[] bytes = currentContent.getBytes();  
		int len = bytes.length;
		// pad the content with spaces to a multiple of 3 bytes before encoding
    	int paddedLen = 0;  
		if (len % 3 == 0)   
		{   
			paddedLen = len;   
		}   
		else   
		{   
			// Example: 7 bytes gives (7/3+1)*3 = 9, so two spaces are added, and 9 bytes encode to
			// 12 characters with no '=' padding.
			paddedLen = ((len / 3) + 1) * 3;   
		}   
		byte[] padded = new byte[paddedLen];   
		
		for (int i = 0; i < len; i++)   
		{   
			padded[i] = bytes[i];   
		}   
		for (int j = len; j < paddedLen; j++)   
		{   
			padded[j] = ' ';   
		}  
		String encoded = Base64.encodeToString(padded, Base64.NO_WRAP);
        // Every '/' in the Base64 text becomes '*'; the backslash is needed because replaceAll
        // gives special meaning to some characters in its replacement.
        String newContent = encoded.replaceAll("/", "\\*");
        String now = "CrashLog:" + newContent;
        result= result.replace(old, now);
    }
	
    private void fillHeader(ReportHeader header,String sender) {
        // A null sender is written as [].
        header.source = sender == null ? "[]" : sender;
        header.appInfo = MonitorUtil.getAppInfo(MonitorUtil.appContext);
        header.deviceId = getPhoneDeviceId();
        header.systemInfo = MonitorUtil.getSystemInfo();
    }

    protected String getPhoneDeviceId() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	return tm.getDeviceId();
    }

    private void notifyNext() {
    	// Does nothing outside a round, since the callback is cleared when a round ends.
    	if (pendingCallback != null) pendingCallback.onNext();
    }
	
    private void onSendSuccess(){
    	markSent();
    	// index stays between 1 and pendingCount while a round is active; outside that range a
    	// success ends the round.
    	if (index>0&&index<=pendingCount) {
    		notifyNext();
		}else {
			busy = false;
		}
    }
    
    private void postToServer(String content){
		HttpPostTask httpTask = new HttpPostTask("http://report.example/SAFUpgradeServer/devlog", content,
				new HttpCallback() {

					@Override
					public void onResponse(String response) {
						Log.e(TAG, " <---> " + response);
						try{
						
						if (response == null) {
							Log.v(TAG, "no response result");
							index -=1;
							busy = false;
						}
						else if (response.equals("result: OK")) {
							Log.e(TAG, "onResponse --> Success");
							onSendSuccess();
						}
						else {
							Log.e(TAG, "onResponse --> Failure");
							index -=1;
							busy = false;
						}
						
						}catch(Exception ex){
							// An exception here, such as from parsing a non-numeric id in
							// markSent, ends the round.
							ex.printStackTrace();
							busy = false;
						}
					}

					@Override
					public void onError(String msg) {
						Log.e(TAG, "msg --> " + msg);
						if (index>0 && index <= pendingCount) {
							notifyNext();
						}
						else {
							busy = false;
						}
					}

				});
		httpTask.execute();
		Log.e(TAG, "httpTask.execute --> ");
    }

	private CrashRecord parseIntent(Intent intent) {
		String info = intent.getStringExtra(extraKey);
		Log.v(TAG, "intent extra info : " + info);
		if (info == null) return null;
		// Text of ten or fewer characters after trimming is rejected; the first three
		// dash-separated parts become type, timestamp and detail, so any text after a third dash
		// is dropped.
		if (info.trim().length() <= 10) return null;
		String infos[] = info.split("-");
		if (infos.length < 3) return null;
		CrashRecord record = new CrashRecord();
		record.setType(infos[0]);
		record.setTimeStamp(infos[1]);
		record.setDetail(infos[2]);
		return record;
	}

	private void uploadRecord(List list,int index){
		try {
			// Waits two seconds between sends on the calling thread, which is the HTTP worker
			// thread when called from the response callbacks.
			Thread.sleep(2 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		currentRecord = (CrashRecord) list.get(index);
		currentContent = currentRecord.getContent();
		// The content is held in currentContent for appendCrashLog before the in-memory record is
		// emptied.
		currentRecord.setContent("");
		handler.post(new Runnable() {
			public void run() {
				sendReport("crash");
			}
		});
	}
	
	private void markSent(){
		if(currentRecord==null){
			Log.e(TAG, "updateMeiById return ;");
			return;
		}
		String id = currentRecord.getId();
		Log.e(TAG, "updateMeiById -->" + id);
		// A record with no id is neither batched nor updated, though the round still continues.
		if (id==null||id.equals("")) {
			return;
		}
		int currentMeiId = Integer.parseInt(id);
		errorIds.add(currentMeiId);
		// Marks this record sent at once; the batch update of errorIds follows when the round
		// ends.
		CrashDbManager.getInstance(LogreportHandler.this).updateById(currentMeiId);
	}

	private boolean isNetworkConnected() {
		NetworkInfo acNetInfo = connectivityManager.getActiveNetworkInfo();
		if (acNetInfo != null
				&& acNetInfo.getState() == NetworkInfo.State.CONNECTED)
			return true;
		return false;
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "LogreportHandler onDestroy enter");
		super.onDestroy();
		this.unregisterReceiver(receiver);
		// Ends the whole process once the receiver is removed.
		System.exit(0);
		Log.d(TAG, "LogreportHandler onDestroy exit");
	}
	
	
	/**
	 * Lets the HTTP callbacks continue the round that postData started.
	 */
	public interface SendCallback {
		public void onNext();
	}
}
