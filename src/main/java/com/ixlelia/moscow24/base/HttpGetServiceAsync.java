package com.ixlelia.moscow24.base;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET of the URL given to execute. The body comes back as text on the UI thread; a
 * failed request or a status other than 2xx goes to httpServiceOnResponseFailure.
 */
public class HttpGetServiceAsync extends AsyncTask<String, Void, String> {

	private final HttpServiceListener listener;

	public HttpGetServiceAsync(HttpServiceListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.httpServicePreExecute();
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() / 100 != 2)
					return null;
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("HttpGetServiceAsync", urls[0] + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null)
			listener.httpServiceOnResponseSuccess(result);
		else
			listener.httpServiceOnResponseFailure();
	}
}
