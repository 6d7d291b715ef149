/*
 * Callback for a Permissive.Request, given only the permissions still refused.
 */
package com.pelnonix.society.societyserviceprovider.permissive;

public interface PermissionsRefusedListener {
    void onPermissionsRefused(String[] permissions);
}
