package com.pelnonix.society.societyserviceprovider;

/**
 * Receives the reply body of an AsyncHttpPost through processFinish, or null when the request
 * failed.
 */
public interface AsyncResponse
{
    void processFinish(String output);
}
