// Stand-in for the push client library (its servers cannot be reached here): called members only.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
