/*
 * Times each HTTP call that passes through an OkHttp client, logging the method and URL before
 * sending, then the status code and elapsed milliseconds once the reply arrives.
 */
package com.pelnonix.society.societyserviceprovider;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each OkHttp request and its response code and time.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Log.d("LoggingInterceptor", "Sending " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        // Dividing nanoseconds by 1000000 truncates, so 2,999,999 ns logs as 2 ms.
        Log.d("LoggingInterceptor", "Received " + response.code() + " for " + response.request().url()
                + " in " + (System.nanoTime() - start) / 1000000 + " ms");
        return response;
    }
}
