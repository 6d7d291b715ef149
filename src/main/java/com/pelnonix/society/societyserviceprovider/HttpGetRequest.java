package com.pelnonix.society.societyserviceprovider;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to the URL given to execute, off the main thread, and hands the reply body to
 * delegate.processReceive on the main thread: null when the address does not answer or answers
 * with an error status. The short timeouts suit probes of devices on the local network.
 */
public class HttpGetRequest extends AsyncTask<String, Void, String> {
    public AsyncGetResponse delegate = null;//Call back interface

    private static final String REQUEST_METHOD = "GET";
    private static final int READ_TIMEOUT = 3000;
    private static final int CONNECTION_TIMEOUT = 3000;

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (stringBuilder.length() > 0) stringBuilder.append('\n');
                stringBuilder.append(line);
            }
            reader.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processReceive(result);
    }
}
