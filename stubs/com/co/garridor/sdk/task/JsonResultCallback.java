// Stand-in for the GarriDor SDK's JSON result callback (the SDK is not served here).
package com.co.garridor.sdk.task;

import org.json.JSONObject;

public interface JsonResultCallback {
	void onResult(JSONObject result);
}
