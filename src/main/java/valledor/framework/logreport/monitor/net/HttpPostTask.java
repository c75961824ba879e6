/*
 * Sends one HTTP POST on its own thread and reports the outcome through HttpCallback. execute
 * starts a new thread that runs postRequest, which writes the body, reads the first response line
 * and passes it to onResponse; any exception goes to onError with its message instead. Both
 * callbacks run on that worker thread, not the caller's.
 */
package valledor.framework.logreport.monitor.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpPostTask implements Runnable	{

	private String url;
	private String body;  
	private HttpCallback callback;

	private boolean ready = false;
	private boolean gzipResponse = false;
	private boolean useProxy = false;
	
	public String TAG = "HttpTask";
	

	private String proxyHost = "proxy.cmcc";
	private int proxyPort = 8080;

	
	public interface HttpCallback	{
		public void onResponse(String response);
		public void onError(String msg);
	}

	public HttpPostTask()	{
		super();

	}
	
	/**
	 * A null callback means results and errors are only logged or printed.
	 */
	public HttpPostTask(String url, String body, HttpCallback callback)	{
		super();
		this.url = url;
		this.body = body;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		try	{
			postRequest();
		} catch(Exception e)	{
			if(callback != null)	callback.onError(e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void execute()	{
		// Each call starts a fresh thread, so calling it twice sends the request twice.
		Thread t = new Thread(this);
		t.start();
	}
	
	private void postRequest() throws IOException	{
		URL requestUrl = null;
		HttpURLConnection conn = null;
		
		requestUrl = new URL(this.url);
		if(useProxy){
			Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost,proxyPort));
			conn = (HttpURLConnection)requestUrl.openConnection(proxy);
		}else{
			conn = (HttpURLConnection) requestUrl.openConnection();
		}

		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		// Both waits are 50 seconds; a timeout throws and so reaches onError.
		conn.setConnectTimeout(50000);  
		conn.setReadTimeout(50000);
		conn.connect();
		  
		OutputStream out = conn.getOutputStream(); 
		// The body is encoded with the platform default charset.
		out.write(body.getBytes());    
		out.flush();  
		out.close();
		  
		InputStream in = conn.getInputStream();
		BufferedReader reader = null;  
		if (gzipResponse) { 
			reader = new BufferedReader(new InputStreamReader(openGzipStream(in))); 
		} else { 
			reader = new BufferedReader(new InputStreamReader(in)); 
		}
		// only the first line of the response is used; it is null when the body is empty
		String line = reader.readLine();
        Log.e(TAG,"line:"+line);
		reader.close();
		conn.disconnect();
		
		// The callback runs only after the reader and connection are closed.
		if(callback != null)	callback.onResponse(line);
	
	}
	
	private GZIPInputStream openGzipStream(InputStream in) throws IOException {
		return new GZIPInputStream(in);
	}
	
}
