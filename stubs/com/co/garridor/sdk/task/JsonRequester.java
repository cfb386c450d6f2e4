// Stand-in for the GarriDor SDK's JSON client (the SDK is not served here): posts the JSON body
// to the URL and returns the JSON answer, or null when there is none.
package com.co.garridor.sdk.task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class JsonRequester {
	public JSONObject postJson(String url, JSONObject body) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = in.read(buffer)) != -1) {
					answer.write(buffer, 0, length);
				}
			}
			return new JSONObject(answer.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
