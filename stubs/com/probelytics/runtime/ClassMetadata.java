// Stand-in for the probelytics instrumentation runtime (not served): the id annotation of an instrumented type.
package com.probelytics.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Ids of an instrumented class or interface and of the type that contains it. */
@Target(ElementType.TYPE)
public @interface ClassMetadata {
    long clazz();

    long container();

    boolean user();
}
