package com.ge.bipwatchface.activity;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, then onPostExecute with its result on the main
 * thread.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    public void execute() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Result result = doInBackground(null);
            handler.post(() -> onPostExecute(result));
        });
        executor.shutdown();
    }
}
