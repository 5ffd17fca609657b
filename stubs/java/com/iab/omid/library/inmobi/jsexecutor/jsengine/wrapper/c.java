/*
 * Plain stand-in for the SDK's internal JavaScript engine features, not the SDK: a() makes the
 * engine wrapper and a(String) tells whether a feature is supported.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper;

public interface c {

    a a();

    boolean a(String feature);
}
