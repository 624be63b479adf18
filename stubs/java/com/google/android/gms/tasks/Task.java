// Stand-in for Google Play services Tasks: not rebuilt; a completed task (only what is called).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
