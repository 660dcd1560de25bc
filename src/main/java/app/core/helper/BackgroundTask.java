/*
 * Each execute starts a fresh thread for doInBackground and posts the result through a Handler
 * bound to the main looper, so onPostExecute runs on the UI thread whatever thread called execute.
 * The cancelled flag is read twice: once before the work starts and once before delivery. Both
 * fields are volatile because they are written and read on different threads.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a thread of its own; onPreExecute runs at once on the caller's thread and
 * onPostExecute on the main thread once the work is done. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled = false;

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * A task cancelled before its work starts skips doInBackground and onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling while doInBackground runs doesn't stop it; its result is dropped and
        // onPostExecute is skipped, though status still turns FINISHED. Returns true whatever the
        // task's state.
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = cancelled ? null : doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        status = TaskStatus.FINISHED;
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        }).start();
        return this;
    }
}
