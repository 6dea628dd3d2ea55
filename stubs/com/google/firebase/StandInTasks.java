// Part of the stand-ins for the Firebase SDKs (Auth, Firestore, Storage): how they finish their Tasks.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class StandInTasks {

    private StandInTasks() {
    }

    /**
     * A task completed with the result or the error: posted to the main looper when called on the
     * main thread (listeners run there, as on a phone), at once on any other thread.
     */
    public static <T> Task<T> complete(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        Runnable done = () -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(done);
        } else {
            done.run();
        }
        return source.getTask();
    }
}
