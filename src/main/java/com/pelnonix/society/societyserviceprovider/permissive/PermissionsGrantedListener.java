/*
 * Callback for a Permissive.Request whose permissions are all held.
 */
package com.pelnonix.society.societyserviceprovider.permissive;

public interface PermissionsGrantedListener {
    void onPermissionsGranted(String[] permissions);
}
