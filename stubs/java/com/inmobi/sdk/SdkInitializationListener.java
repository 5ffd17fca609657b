/*
 * Plain stand-in for InMobi's SdkInitializationListener, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * Told when init ends; a null error means success.
 */
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
