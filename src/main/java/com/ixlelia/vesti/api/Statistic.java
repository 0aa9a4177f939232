package com.ixlelia.vesti.api;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends one GET request to the statistics URL given. The response and any network error are
 * ignored.
 */
public class Statistic extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            httpClient.execute(new HttpGet(params[0]));
        } catch (IOException e) {
        }
        return null;
    }

}
