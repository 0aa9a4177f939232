package com.ixlelia.vesti;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads JSON objects. Each one loaded from the net is also saved to a file, and getJSONfromFile
 * gives that last saved object back when the net is not to be used. Failures give null.
 */
public class JSONfunctions {

	private static File lastJsonFile() {
		return new File(VestiApplication.getAppContext().getFilesDir(), "last.json");
	}

	public static JSONObject getJSONfromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				String text = read(connection.getInputStream());
				JSONObject json = new JSONObject(text);
				FileOutputStream out = new FileOutputStream(lastJsonFile());
				out.write(text.getBytes("UTF-8"));
				out.close();
				return json;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("JSONfunctions", url + ": " + e);
			return null;
		}
	}

	public static JSONObject getJSONfromFile() {
		try {
			return new JSONObject(read(new FileInputStream(lastJsonFile())));
		} catch (Exception e) {
			Log.e("JSONfunctions", "getJSONfromFile: " + e);
			return null;
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
