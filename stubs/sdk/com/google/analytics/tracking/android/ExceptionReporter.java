// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: records a crash as an exception hit, then hands it on.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final GAServiceManager mServiceManager;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mServiceManager = serviceManager;
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (mTracker != null) {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "exception");
            // The library's StandardExceptionParser also names the throwing class, method and
            // line, while this stub gives only the exception's simple class name and the thread
            // name.
            hit.put("&exd", throwable.getClass().getSimpleName() + " (@Thread:" + thread.getName() + ")");
            hit.put("&exf", "1");
            mTracker.send(hit);
        }
        if (mServiceManager != null)
            mServiceManager.dispatchLocalHits();
        if (mOriginalHandler != null)
            mOriginalHandler.uncaughtException(thread, throwable);
    }
}
