/*
 * Plain stand-in for androidx.javascriptengine.TerminationInfo (Google Maven only), not the
 * library: the type only.
 */
package androidx.javascriptengine;

public final class TerminationInfo {
}
