/*
 * Plain stand-in for InMobi's InMobiAdRequestStatus, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * A type only; the stand-ins never fail.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {}
