/*
 * Stand-in for Play services' Tasks: makes a task that is already complete.
 */
package com.google.android.gms.tasks;

public final class Tasks
{
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result)
    {
        return new Task<>(result, null);
    }
}
