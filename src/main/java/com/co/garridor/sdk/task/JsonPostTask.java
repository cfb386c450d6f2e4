/*
 * Posts a JSON body to a URL off the main thread through JsonRequester and passes the response
 * object to the callback in onPostExecute, which runs on the main thread.
 */
package com.co.garridor.sdk.task;

import android.os.AsyncTask;

import org.json.JSONObject;

public final class JsonPostTask extends AsyncTask {
	private JsonResultCallback listener;

	private JSONObject body;
	private String url;

	public JsonPostTask(String url, JSONObject body, JsonResultCallback listener) {
		this.url = url;
		this.body = body;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return new JsonRequester().postJson(url, body);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		listener.onResult((JSONObject) result);
	}
}
