/**
 * The tests talk HTTPS to the backend stand-in with the JDK's own TLS: Conscrypt stays off for the
 * whole package, so OkHttp picks one platform for every test class that shares a sandbox.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.pelnonix.society.societyserviceprovider;

import org.robolectric.annotation.ConscryptMode;
