/*
 * Stand-in for Play services' Task: a task of these stand-ins is complete when it is handed out,
 * so a listener added to it is called at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult>
{
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    public TResult getResult()
    {
        return result;
    }

    public Exception getException()
    {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        // The callback runs at once on this thread, while the library calls back on the main
        // thread.
        listener.onComplete(this);
        return this;
    }
}
