/*
 * Posts one file plus string fields as a multipart request on a background thread, and reports
 * progress and outcome to a Handler supplied by the caller. doInBackground builds the body, and
 * the body's listener turns bytes written into a progress figure from 0 to 90; 100 is published
 * once the response arrives. Every message carries a Bundle with "status" (progress, cancel,
 * success or error) and "value", the last published percentage, which onProgressUpdate stores in
 * processedsize on the UI thread.
 */
package com.star.upload;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.selrivo.Util;

public class Uploader extends AsyncTask<String, Integer, String> {

	ArrayList<String> arrParams = new ArrayList<String>();
	String strUrl = "", filePath = "", newFileName = "";
	long totalSize;
	int processedsize = 0;

	ProgressDialog pd;
	HttpClient httpClient;

	Handler handler;

	public Uploader(Handler handle, String sUrl, String path, String fName,
			ArrayList<String> params) {
		arrParams = params;
		strUrl = sUrl;
		filePath = path;
		newFileName = fName;
		handler = handle;
	}

	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... sUrl) {
		String responseString = ""; // 失败时为空, onPostExecute 按 error 通知
		httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(strUrl);

		try {
			CustomMultiPartEntity entity = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							// Progress is num/totalSize scaled to 90, published only when it
							// exceeds the last reported value by more than 3. For example,
							// totalSize 1000 and num 500 give 45, which is sent if processedsize
							// is 41 or less.
							if (processedsize + 3 < (int) (((float) num / (float) totalSize) * 90))
								publishProgress((int) (((float) num / (float) totalSize) * 90));
						}
					});

			for (int i = 0; i < arrParams.size(); i++) {
				// Each param is "key:value" split on ':'. Text after a second colon is dropped,
				// and an entry without a colon throws, which ends in an empty response.
				entity.addPart(
						Util.getStringWithObj(arrParams.get(i).split(":")[0]),
						new StringBody(Util.getStringWithObj(arrParams.get(i)
								.split(":")[1])));
			}

			// uploadfile
			entity.addPart("uploadfile", new FileBody(new File(filePath)));

			// new filename
			entity.addPart("filename", new StringBody(newFileName));

			// Set before execute so the listener already has the total while the body is written.
			totalSize = entity.getContentLength();
			httpPost.setEntity(entity);

			// Making server call
			HttpResponse response = httpClient.execute(httpPost, localContext);
			publishProgress(100);
			responseString = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			System.out.println(e);
		}
		// Runs whether or not the request succeeded.
		httpClient.getConnectionManager().shutdown();

		return responseString;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		processedsize = progress[0];

		Message msg = handler.obtainMessage();
		Bundle bd = new Bundle();

		bd.putString("status", "progress");
		bd.putInt("value", processedsize);
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	@Override
	protected void onCancelled() {

		Message msg = handler.obtainMessage();
		Bundle bd = new Bundle();
		bd.putString("status", "cancel");
		bd.putInt("value", processedsize);
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	@Override
	protected void onPostExecute(String result) {

		Message msg = handler.obtainMessage();
		Bundle bd = new Bundle();
		// Success needs parseable JSON with a "status" key; the key's value is not checked. A null
		// result sends no message at all.
		if (result != null) {
			JSONObject jObj = (JSONObject) JSONValue.parse(result);
			bd.putString("status", "success");
			if (jObj == null) {
				bd.putString("status", "error");
			} else {
				if (jObj.get("status") == null) {
					bd.putString("status", "error");
				}
			}

			bd.putInt("value", processedsize);
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}
}
