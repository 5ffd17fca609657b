/*
 * Plain stand-in for InMobi's AdMetaInfo, not the SDK:
 * the real InMobi SDK is not served by any reachable registry.
 * A type only.
 */
package com.inmobi.ads;

public class AdMetaInfo {}
