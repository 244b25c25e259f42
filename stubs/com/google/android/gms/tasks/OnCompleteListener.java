// Stand-in for gms tasks' OnCompleteListener, for builds and tests here: called once a stand-in
// Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
