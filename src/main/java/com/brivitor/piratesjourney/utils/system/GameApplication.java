/*
 * Application subclass that registers itself in onCreate as the process-wide default handler for
 * uncaught exceptions. The lifecycle overrides only pass through to the superclass.
 * isIgnoredException decides between logging a warning and ending the process.
 */
package com.brivitor.piratesjourney.utils.system;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.brivitor.piratesjourney.utils.common.CommonUtils;

public class GameApplication extends Application implements Thread.UncaughtExceptionHandler {
    private static final boolean DEBUG = false;
    private static final String TAG = "GameApplication";

    private static final float HEAP_UTILIZATION = 0.7f;
    private static final long MIN_HEAP_SIZE = 64 << 20;

    @Override
    public void onCreate() {
        super.onCreate();

        // 捕获未处理异常
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // isIgnoredException returns false for every throwable, so each uncaught exception takes
        // this branch. It is logged with its thread name and full stack trace, then the process
        // exits with status 10.
        if(!isIgnoredException(ex)) {
            DebugUtil.LogErr(TAG, String.format("Application crashed on thread: %s\nwith uncaught exception: %s"
                                                , thread.getName(), Log.getStackTraceString(ex)));
            CommonUtils.killSelf();
            // Because onCreate registered this object, the default handler fetched here is this
            // same instance.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
            System.exit(10);
        } else {
            DebugUtil.LogWarn(TAG, String.format("Ignoring on thread: %s\n,exception: %s", thread.getName(),
                    Log.getStackTraceString(ex)));
        }
    }

    private boolean isIgnoredException(Throwable ex){
        return false;
    }
}
