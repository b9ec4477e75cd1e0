/*
 * Bridges a Play services Task to an RxJava SingleEmitter: subscribe registers one instance as
 * both the success and the failure listener. A non-null result is emitted as success, a null
 * result becomes a NullPointerException error, and a failure is logged to Crashlytics and passed
 * on as the error.
 */
package com.alrirex.metacards.data;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.SingleEmitter;

public class FirebaseTaskListener<T> implements OnFailureListener, OnSuccessListener<T> {

    private final SingleEmitter<? super T> emitter;

    /**
     * Instances are created only through subscribe.
     */
    private FirebaseTaskListener(SingleEmitter<? super T> emitter) {
        this.emitter = emitter;
    }

    public static <T> void subscribe(SingleEmitter<? super T> emitter, Task<T> task) {
        FirebaseTaskListener<T> listener = new FirebaseTaskListener<>(emitter);
        task.addOnSuccessListener(listener);
        task.addOnFailureListener(listener);
    }

    @Override
    public void onSuccess(T result) {
        if (result != null) {
            emitter.onSuccess(result);
        } else {
            emitter.onError(new NullPointerException("Firebase storage returned null"));
        }
    }

    @Override
    public void onFailure(Exception e) {
        Crashlytics.log(Log.ERROR, "FirebaseRxListener", e.getMessage());
        emitter.onError(e);
    }
}
