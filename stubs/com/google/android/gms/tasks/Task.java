// Stand-in for the Google sign-in SDK (play-services-auth), not served.
package com.google.android.gms.tasks;

/** The finished result of an asynchronous call: a value or the exception it failed with. */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Returns the result, or throws the failure when it is of the given type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }
}
