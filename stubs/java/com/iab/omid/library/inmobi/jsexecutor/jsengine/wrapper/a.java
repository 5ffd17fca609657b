/*
 * Plain stand-in for the SDK's internal wrapper of a JavaScript engine, not the SDK: no engine
 * comes with it; whoever supplies the features c supplies an implementation.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine.wrapper;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public interface a {

    /** Registers the listener told when the engine dies. */
    void a(Executor executor, Consumer<TerminationInfo> terminationListener);

    void a(Executor executor, JavaScriptConsoleCallback consoleCallback);

    /** Evaluates a script; the future holds its result as a string. */
    ListenableFuture<String> a(String js);

    void a(Consumer<TerminationInfo> terminationListener);

    /** Removes the console callback. */
    void a();

    void close();
}
