// Stand-in for the probelytics instrumentation runtime (not served): the id annotation of an instrumented field.
package com.probelytics.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Id of an instrumented field. */
@Target(ElementType.FIELD)
public @interface FieldMetadata {
    long field();
}
