// Stand-in for the probelytics instrumentation runtime (not served): its hooks do nothing and the
// toggles of the instrumented classes stay false.
package com.probelytics.runtime;

/** The hooks that instrumented classes call. */
public class RT {

    /** Called from the static initializer of an instrumented class. */
    public static void onClassInit(Class<?> c) {
    }

    /** Called on entry to an instrumented method while its class's enter toggle is on. */
    public static void onEnter(long methodId, Object self, Object... args) {
    }

    /** Called before an instrumented method rethrows while its class's throw toggle is on. */
    public static void onThrow(Throwable t, long methodId, Object self, Object... args) {
    }
}
