/*
 * Plain stand-in for the SDK's internal GPID holder, not the SDK: a is the current u4, or null.
 */
package com.inmobi.media;

public final class no0 {

    public static volatile u4 a;
}
