/*
 * Plain stand-in for the SDK's internal JS executor interface, not the SDK: evaluate a script,
 * inject a verification script by URL, release.
 */
package com.iab.omid.library.inmobi.jsexecutor;

public interface a {

    void a(String js);

    void a(String resourceUrl, String verificationProperties);

    void a();
}
