/*
 * A request helper for the framework's server calls. Callers add parameters with putParam before
 * execute, and name only labels the log lines. Because the map keeps insertion order,
 * putParam("a","1") followed by putParam("b","x y") gives the body a=1&b=x+y.
 */
package valledor.framework.ipc.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import valledor.framework.common.Logger;
import valledor.framework.logreport.monitor.net.HttpPostTask;

// Posts the params form-encoded to the url given to execute(); onPostExecute gets the answer, null on failure.
public class TaskBase extends AsyncTask<String, Void, Object> {
	private static Logger logger = Logger.getLogger("TaskBase");

	private String name;
	private Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * The context argument is not stored or used.
	 */
	public TaskBase(String name, Context context) {
		this.name = name;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	@Override
	protected Object doInBackground(String... urls) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// An ampersand goes before every pair except the first.
				if (body.length() > 0) {
					body.append('&');
				}
				// A null key or value makes URLEncoder throw NullPointerException, which is not
				// caught here.
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		// execute must be given at least one url, and only the first is used.
		logger.info(name + " post to " + urls[0]);
		// A one-element array lets the anonymous callback pass the response out, since a local
		// variable it captures must be final.
		final String[] answer = new String[1];
		// run the post on this background thread; it calls back before run() returns
		new HttpPostTask(urls[0], body.toString(), new HttpPostTask.HttpCallback() {
			public void onResponse(String response) {
				answer[0] = response;
			}

			public void onError(String msg) {
				logger.info(name + " post failed: " + msg);
			}
		}).run();
		// Still null if onError ran or onResponse was never called.
		return answer[0];
	}
}
