/*
 * Reports one app launch to a statistics endpoint. The constructor gathers the device's
 * ANDROID_ID, the app's version name and the device model on the calling thread. doInBackground
 * sends them URL-encoded as the uid, ver and model query parameters of a single GET. The response
 * is ignored and network errors are swallowed, so the task has no result.
 */
package com.ixlelia.vesti.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RunStatistics extends AsyncTask<Void, Void, Void> {

    /**
     * These defaults matter only when the constructor can't replace them; the version stays 2.0 if
     * the package lookup fails.
     */
    private String mAndroidID = "emptyuid";
    private String mVersion = "2.0";
    private String mModel = "unknown";

    public RunStatistics(Context context) {
        mAndroidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            mVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mModel = Build.MODEL;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpClient httpClient = new DefaultHttpClient();
        StringBuilder url = new StringBuilder(
                "http://stats.news.example/android/ver?");
        // URLEncoder.encode without a charset uses the platform default encoding, and a space in a
        // model name becomes +.
        url.append("uid").append("=").append(URLEncoder.encode(mAndroidID));
        url.append("&");
        url.append("ver").append("=").append(URLEncoder.encode(mVersion));
        url.append("&");
        url.append("model").append("=").append(URLEncoder.encode(mModel));
        HttpGet httpGet = new HttpGet(url.toString());
        try {
            // The response is discarded; only sending the request matters, and failures are
            // silently dropped.
            httpClient.execute(httpGet);
        } catch (ClientProtocolException e1) {
        } catch (IOException e2) {
        }
        return null;
    }

}
