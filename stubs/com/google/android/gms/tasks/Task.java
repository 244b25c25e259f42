// Stand-in for gms tasks' Task, for builds and tests here: only what the app uses; the stand-in
// libraries return tasks that are already complete.
package com.google.android.gms.tasks;

public abstract class Task<T> {

    public abstract boolean isSuccessful();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
