// Stand-in for the probelytics instrumentation runtime (not served): the id annotation of an instrumented method.
package com.probelytics.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Id of an instrumented method or constructor. */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodMetadata {
    long method();
}
