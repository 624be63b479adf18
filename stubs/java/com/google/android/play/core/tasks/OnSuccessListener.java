// Stand-in for Play Core tasks: not rebuilt; called when a task succeeds.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
