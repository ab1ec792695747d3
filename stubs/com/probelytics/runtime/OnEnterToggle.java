// Stand-in for the probelytics instrumentation runtime (not served): marks a class's entry-hook switch.
package com.probelytics.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks the static boolean that turns the {@link RT#onEnter} calls of a class on. */
@Target(ElementType.FIELD)
public @interface OnEnterToggle {
}
