/*
 * Builds the form body and sends it through HttpURLConnection on the worker thread, then reads the
 * whole reply back as text. Any exception along the way, from encoding to reading, becomes a null
 * result. onPostExecute then passes that result to the delegate.
 */
package com.pelnonix.society.societyserviceprovider;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the map given to the constructor, form-encoded, to the URL given to execute, off the main
 * thread, and hands the reply body (null on failure) to delegate on the main thread. delegate must
 * be set before execute.
 */
public class AsyncHttpPost extends AsyncTask<String, Void, String> {
    public AsyncResponse delegate = null;//Call back interface
    private final Map<String, String> postData;

    public AsyncHttpPost(Map<String, String> postData) {
        super();
        this.postData = postData;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                // An ampersand goes only between pairs, so a map of a=1 and b="x y" encodes as
                // a=1&b=x+y in the map's iteration order. A null value is sent as empty.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            // params[0] is the whole URL. A missing or malformed one throws and ends as null.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Status 400 and above is read from the error stream, so a server's error body is
            // still handed back rather than null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder reply = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // Lines are rejoined with newlines, and the trim at return drops the last one
                // along with any surrounding whitespace.
                for (String line; (line = reader.readLine()) != null; ) reply.append(line).append('\n');
            }
            return reply.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread. A delegate left null throws here.
        delegate.processFinish(result);
    }
}
