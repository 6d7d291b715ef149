/*
 * Callback interface that receives a single string result through processReceive.
 */
package com.pelnonix.society.societyserviceprovider;

public interface AsyncGetResponse
{
    void processReceive(String fingerString);
}
