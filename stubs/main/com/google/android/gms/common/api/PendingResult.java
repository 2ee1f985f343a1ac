// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services client): a
// result still being worked out. The work runs on a background thread; await() blocks for it,
// setResultCallback() hands it to a callback on the calling thread's looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PendingResult<R extends Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PendingResult");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final FutureTask<R> mTask;
    private final R mUnfinished;

    /**
     * @param work       computes the result; it reports its own failures in the result's status
     * @param unfinished the result handed out when the work has not finished in time
     */
    public PendingResult(Callable<R> work, R unfinished) {
        mTask = new FutureTask<>(work);
        mUnfinished = unfinished;
        EXECUTOR.execute(mTask);
    }

    public R await(long time, TimeUnit units) {
        try {
            return mTask.get(time, units);
        } catch (TimeoutException e) {
            return mUnfinished;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return mUnfinished;
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final R result = await(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }
}
