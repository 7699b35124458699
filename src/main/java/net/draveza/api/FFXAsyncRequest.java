/*
 * Each start() makes a Job, records it in mJobs and begins it on the UI thread: before() runs
 * there, then the job is submitted to a shared pool where doInBackground() runs. Its JSON is
 * posted back to the main looper, where deliver() drops the job from mJobs, chooses exactly one of
 * onResult or onError and then calls after(). stop() marks every recorded job cancelled and
 * cancels its Future, and the callback steps check that flag, so a stopped job gets no further
 * callbacks. Several jobs of one object can run at once and share the one listener.
 */
package net.draveza.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.draveza.objects.ApiError;

import org.json.JSONObject;

/**
 * Runs a request in the background and reports to its listener on the UI thread. Each start()
 * runs a fresh job, so one object can be started again; stop() cancels the running jobs and
 * drops their callbacks.
 */
public class FFXAsyncRequest {

    /**
     * One pool for all instances, creating threads on demand and reusing idle ones; daemon threads
     * do not keep the process's JVM alive on their own.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "FFXAsyncRequest");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Bound to the main looper, so everything posted here runs on the UI thread whichever thread
     * called start().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final RequestListener mListener;
    /**
     * Jobs that are started but not yet delivered; start() may run off the UI thread while
     * deliver() runs on it, so every access locks the list.
     */
    private final List<Job> mJobs = new ArrayList<Job>();

    public interface RequestListener {
        public void before();

        public JSONObject doInBackground();

        public void onResult(JSONObject result);

        public void onError(ApiError error);

        public void after();
    }

    public FFXAsyncRequest(RequestListener listener) {
        mListener = listener;
    }

    /**
     * before() runs at once when called on the UI thread, otherwise it is posted there.
     */
    public FFXAsyncRequest start() {
        final Job job = new Job();
        synchronized (mJobs) {
            mJobs.add(job);
        }
        // On the UI thread before() must run before start() returns; from any other thread begin()
        // is posted, so before() still runs on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.begin();
        } else {
            mHandler.post(job::begin);
        }
        return this;
    }

    public void stop() {
        synchronized (mJobs) {
            for (Job job : mJobs) {
                job.cancel();
            }
            mJobs.clear();
        }
    }

    private void finish(Job job) {
        synchronized (mJobs) {
            mJobs.remove(job);
        }
    }

    private class Job implements Runnable {

        /**
         * Volatile because cancel() writes it on one thread while run() reads it on a pool thread.
         */
        private volatile boolean mCancelled = false;
        private Future<?> mFuture;

        void begin() {
            if (mCancelled) {
                return;
            }
            mListener.before();
            // Shares the lock with cancel(), so a cancel either comes first and stops the submit,
            // or comes after mFuture is set and cancels it.
            synchronized (this) {
                if (!mCancelled) {
                    mFuture = sExecutor.submit(this);
                }
            }
        }

        synchronized void cancel() {
            mCancelled = true;
            if (mFuture != null) {
                // true interrupts the pool thread if the work is already running; doInBackground
                // may ignore that, which is why deliver() checks the flag again.
                mFuture.cancel(true);
            }
        }

        @Override
        public void run() {
            final JSONObject json;
            try {
                json = mListener.doInBackground();
            } catch (final RuntimeException e) {
                // As with an AsyncTask, a failure in the background work is raised on the UI thread.
                if (!mCancelled) {
                    mHandler.post(() -> {
                        throw e;
                    });
                }
                // On this path neither onError nor after() is called for the job.
                return;
            }
            // Posted even if the job was cancelled meanwhile; deliver() re-checks on the UI
            // thread, so a stop() that lands before the post runs still suppresses every callback.
            mHandler.post(() -> deliver(json));
        }

        private void deliver(JSONObject json) {
            if (mCancelled) {
                return;
            }
            // Unregistered before the listener runs, so mJobs holds only jobs whose callbacks are
            // still pending.
            finish(this);
            // The listener gets the unwrapped "Result" object of the response.
            JSONObject result = FFXApiResultHelper.getResult(json);
            ApiError error = FFXApiResultHelper.getError(json);
            // Order matters: a null response wins, then an error object even when a Result is also
            // present, then a missing Result; only a response with no error and a Result reaches
            // onResult.
            if (json == null) {
                mListener.onError(new ApiError().createNullError());
            } else if (error != null) {
                // The error's "additionalData" (e.g. the register field that is taken) goes along.
                JSONObject errorObject = json.optJSONObject("error");
                error.setAdditionalData(errorObject != null ? errorObject.optJSONObject("additionalData") : null);
                mListener.onError(error);
            } else if (result == null) {
                mListener.onError(new ApiError().createNoResultError());
            } else {
                mListener.onResult(result);
            }
            mListener.after();
        }
    }
}
