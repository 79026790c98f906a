/*
 * Sends form-encoded POST requests to the URLs it is given and parses the JSON replies. schedule
 * collects the message fields, plus the stored "versioncode" preference, and calls
 * connectSchedule. connectSchedule returns a four-slot array: status, tiny URL, failure reason and
 * mid. sendFeedback goes through connectFeedback and gets true only when response_msg is
 * "success". Each helper creates a new DefaultHttpClient for each call and reads the body only on
 * HTTP 200; convertStreamToString reads that body in full. Every call blocks until the reply has
 * been read.
 */
package ellatec.myvoice.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {

	SQLiteDatabase myDatabase;

	public String[] schedule(Context context, String schedule_url,
			String device_id, String cname, String per_msg, String mid_str,
			int file_upload, String file_type, String theme, String msg_type) {

		String res_msg_server[];

		Log.v("scn", "listin");

		SharedPreferences pref1 = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A device that never stored "versioncode" sends 0.
		int vcode = pref1.getInt("versioncode", 0);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		// "no" means no mid is sent at all; mid_str must not be null, because equals is called on
		// it.
		if (mid_str.equals("no") == false) {
			nameValuePairs.add(new BasicNameValuePair("mid", mid_str));
		}
		nameValuePairs.add(new BasicNameValuePair("msg_type", msg_type));
		nameValuePairs.add(new BasicNameValuePair("device_id", device_id));
		nameValuePairs.add(new BasicNameValuePair("name_on_cake", cname));
		nameValuePairs.add(new BasicNameValuePair("per_msg", per_msg));

		nameValuePairs.add(new BasicNameValuePair("auth", "android"));
		// Sent as a decimal string, so 1 becomes "1".
		nameValuePairs.add(new BasicNameValuePair("file_upload", Integer
				.toString(file_upload)));
		nameValuePairs.add(new BasicNameValuePair("file_type", file_type));
		nameValuePairs.add(new BasicNameValuePair("theme", theme));

		nameValuePairs.add(new BasicNameValuePair("vcode", vcode + ""));

		res_msg_server = connectSchedule(schedule_url, context, nameValuePairs);

		// Every path that returns from connectSchedule fills all four slots, so indexes 0 and 1
		// are never null here.
		Log.v("resp msg server", "m: " + res_msg_server[0] + " turl:"
				+ res_msg_server[1]);

		return res_msg_server;

	}

	public boolean sendFeedback(Context context, String feedback_url,
			String device_id, String uname, String msg, String email,
			String theme) {

		boolean res_msg_server;

		Log.v("scn", "listin");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		nameValuePairs.add(new BasicNameValuePair("message", msg));
		nameValuePairs.add(new BasicNameValuePair("device_id", device_id));
		nameValuePairs.add(new BasicNameValuePair("uname", uname));
		nameValuePairs.add(new BasicNameValuePair("email", email));

		// A fixed auth value that differs from the one schedule sends.
		nameValuePairs.add(new BasicNameValuePair("auth", "andryen"));

		nameValuePairs.add(new BasicNameValuePair("theme", theme));

		res_msg_server = connectFeedback(feedback_url, context, nameValuePairs);

		Log.v("resp msg server", "m: " + res_msg_server);

		return res_msg_server;

	}

	// establish connection with server
	private String[] connectSchedule(String fullURL, Context context,
			List<? extends NameValuePair> nameValuePairs) {

		Log.v("scn", "listin1");
		// Slot layout is [response_msg, tiny_url, reason_fail, mid]. For example,
		// {"response_msg":"success","tiny_url":"u","mid":"7"} gives {"success","u","","7"}, and
		// {"response_msg":"fail","reason_fail":"r"} gives {"fail","","r",""}. Any other status
		// gives {status,"","",""}.
		String res_msg_server[] = new String[4];

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(fullURL);

		try {

			// Add your data

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			Log.v("scn", "listin2");
			// Only status 200 has its body read; any other code, such as 500, falls through to the
			// generic failure.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				Log.v("scn", "listing4");
				if (entity != null) {
					Log.v("scn", "listing5");
					InputStream instream = entity.getContent();
					Log.v("scn", "listing6");

					try {

						Log.v("scn", "try");
						// A body that is not JSON, or a success reply without tiny_url or mid,
						// throws JSONException; the whole result then becomes the generic failure.
						JSONObject obj = new JSONObject(convertStreamToString(instream));
						String m = obj.getString("response_msg");
						String turl = "";
						String mymid = "";
						String reason_fail = "";
						if (m.equals("success")) {
							turl = obj.getString("tiny_url");
							mymid = obj.getString("mid");
						} else if (m.equals("fail")) {
							reason_fail = obj.getString("reason_fail");
						}

						res_msg_server[0] = m;
						res_msg_server[1] = turl;
						res_msg_server[2] = reason_fail;
						res_msg_server[3] = mymid;

					} catch (JSONException e) {
						e.printStackTrace();
						res_msg_server[0] = "fail";
						res_msg_server[1] = "";
						res_msg_server[2] = "Unable to process request \nPlease try again";
						res_msg_server[3] = "";
					}

					instream.close();
				} else {
					// empty response
					res_msg_server[0] = "fail";
					res_msg_server[1] = "";
					res_msg_server[2] = "Unable to process request \nPlease try again";
					res_msg_server[3] = "";
				}
			} else {
				// request fail
				res_msg_server[0] = "fail";
				res_msg_server[1] = "";
				res_msg_server[2] = "Unable to process request \nPlease try again";
				res_msg_server[3] = "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			res_msg_server[0] = "fail";
			res_msg_server[1] = "";
			res_msg_server[2] = "Unable to process request \nPlease try again";
			res_msg_server[3] = "";
		}

		return res_msg_server;
	}

	// establish connection with server
	private boolean connectFeedback(String fullURL, Context context,
			List<? extends NameValuePair> nameValuePairs) {

		Log.v("scn", "listin1");

		// Stays false on a 200 reply with no entity, because that case has no else branch.
		boolean res_msg_server = false;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(fullURL);

		try {

			// Add your data

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			Log.v("scn", "listin2");
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				Log.v("scn", "listing4");
				if (entity != null) {
					Log.v("scn", "listing5");
					InputStream instream = entity.getContent();
					Log.v("scn", "listing6");

					try {

						Log.v("scn", "try");
						JSONObject obj = new JSONObject(convertStreamToString(instream));
						String m = obj.getString("response_msg");

						// Any status other than "success", "fail" included, yields false.
						if (m.equals("success")) {
							res_msg_server = true;
						} else {
							res_msg_server = false;
						}

					} catch (JSONException e) {
						e.printStackTrace();
						res_msg_server = false;
					}

				}
			} else {
				// request fail
				res_msg_server = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			res_msg_server = false;
		}

		return res_msg_server;
	}

	/**
	 * Reads with the platform default charset and adds "\n" after every line, so "a\r\nb" becomes
	 * "a\nb\n". If a read fails, it returns whatever was read before the failure, and it closes
	 * the stream in every case.
	 */
	private static String convertStreamToString(InputStream is) {

		Log.v("scn", "convert");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.v("scn", "listing7");
		return sb.toString();
	}

}
