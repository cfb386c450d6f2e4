/*
 * Downloads a URL to a local file on a background thread and reports the outcome as a JSON object
 * with a boolean "result" and the saved "path", which is empty on failure. downloadFile first
 * removes any old file, then streams the body through writeStream, and calls the callback itself
 * before returning, so the callback runs on the background thread rather than in onPostExecute.
 */
package com.co.garridor.sdk.task;

import android.os.AsyncTask;

import com.co.garridor.sdk.util.L;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileDownloadTask extends AsyncTask {
	private JsonResultCallback listener;

	private String url;
	private String path;

	public FileDownloadTask(String url, String path, JsonResultCallback listener) {
		this.url = url;
		this.path = path;
		this.listener = listener;
	}

	private JSONObject downloadFile() {

		JSONObject json = new JSONObject();

		BufferedInputStream bin = null;
		HttpURLConnection con = null;

		try {
			// Removing the old file first means a failed download never leaves an earlier copy at
			// path.
			this.deleteExistingFile();

			con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoInput(true);
			// Connecting and reading each give up after 3000 ms; the timeout lands in the catch
			// block as a failure.
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			con.setDoInput(true);
			con.connect();

			final int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				final int bytes = con.getContentLength();
				// A positive Content-Length sizes the buffer, so 50000 bytes gives a 50000-byte
				// buffer; an unknown length of -1 uses the default size.
				bin = bytes > 0 ? new BufferedInputStream(con.getInputStream(), bytes) : new BufferedInputStream(con.getInputStream());

				this.writeStream(bin);

				bin.close();

				json.put("result", true);
				json.put("path", path);
			} else {
				// Any status other than 200, such as 304 or 404, counts as a failure with an empty
				// path.
				L.e("download response code = " + responseCode);

				json.put("result", false);
				json.put("path", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is deleted, so only a complete download remains at path.
			this.deleteExistingFile();
			try {
				json.put("result", false);
				json.put("path", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}

		listener.onResult(json);

		return json;
	}

	private void writeStream(BufferedInputStream bin) throws IOException {
		OutputStream output = null;
		try {
			File file = new File(path);

			DataInputStream dataStream = new DataInputStream(bin);
			output = new FileOutputStream(file);

			// Copies in 1024-byte chunks until read returns -1 at the end of the stream; the file
			// is created or overwritten.
			byte[] contentBuffer = new byte[1024];
			int readLength;
			while ((readLength = dataStream.read(contentBuffer)) != -1) {
				output.write(contentBuffer, 0, readLength);
			}

			output.close();

		} catch (Exception e) {
			// the caller reports the failure and removes the partial file
			if (output != null) {
				output.close();
			}
			throw e;
		}
	}

	private void deleteExistingFile() {
		final File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return downloadFile();
	}
}
