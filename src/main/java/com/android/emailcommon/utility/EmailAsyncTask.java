package com.android.emailcommon.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * An AsyncTask that reports its result to onSuccess, and that registers with a Tracker (if one
 * is given) so that an Activity or Fragment can cancel all its tasks when it is destroyed.
 * executeSerial runs tasks one at a time, executeParallel on the shared thread pool.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    private static final Executor PARALLEL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    private final Tracker mTracker;

    /** Keeps the tasks of one owner so they can be cancelled together. */
    public static class Tracker {
        private final ArrayList<EmailAsyncTask<?, ?, ?>> mTasks = new ArrayList<EmailAsyncTask<?, ?, ?>>();

        synchronized void add(EmailAsyncTask<?, ?, ?> task) {
            mTasks.add(task);
        }

        synchronized void remove(EmailAsyncTask<?, ?, ?> task) {
            mTasks.remove(task);
        }

        /** Cancels every running task without interrupting its thread. */
        public void cancelAll() {
            cancelAll(false);
        }

        /** Cancels every running task, interrupting its thread. */
        public void cancelAllInterrupt() {
            cancelAll(true);
        }

        private void cancelAll(boolean mayInterruptIfRunning) {
            ArrayList<EmailAsyncTask<?, ?, ?>> tasks;
            synchronized (this) {
                tasks = new ArrayList<EmailAsyncTask<?, ?, ?>>(mTasks);
                mTasks.clear();
            }
            for (EmailAsyncTask<?, ?, ?> task : tasks) {
                task.cancel(mayInterruptIfRunning);
            }
        }
    }

    /** @param tracker the tracker to register with, or null */
    public EmailAsyncTask(Tracker tracker) {
        mTracker = tracker;
        if (mTracker != null) {
            mTracker.add(this);
        }
    }

    /** Runs the runnable on the serial executor. */
    public static EmailAsyncTask<Void, Void, Void> runAsync(Runnable runnable) {
        return create(runnable).executeSerial();
    }

    /** Runs the runnable on the thread pool. */
    public static EmailAsyncTask<Void, Void, Void> runAsyncParallel(Runnable runnable) {
        return create(runnable).executeParallel();
    }

    /** A task, not yet started, that runs the runnable. */
    public static EmailAsyncTask<Void, Void, Void> create(final Runnable runnable) {
        return new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };
    }

    public final EmailAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        executeOnExecutor(SERIAL_EXECUTOR, params);
        return this;
    }

    public final EmailAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        executeOnExecutor(PARALLEL_EXECUTOR, params);
        return this;
    }

    @Override
    protected void onCancelled(Result result) {
        unregister();
    }

    @Override
    protected void onPostExecute(Result result) {
        unregister();
        if (!isCancelled()) {
            onSuccess(result);
        }
    }

    /** Called on the UI thread with the result, unless the task was cancelled. */
    protected void onSuccess(Result result) {
    }

    private void unregister() {
        if (mTracker != null) {
            mTracker.remove(this);
        }
    }
}
