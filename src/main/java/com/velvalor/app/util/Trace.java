package com.velvalor.app.util;

import android.os.Build;
import android.util.Log;

public class Trace {

    private static final String TAG = "VelvaLor";
    /**
     * Evaluated once at class load. Build.TYPE describes the device's system build, not how the
     * app was built: it is "user", "userdebug" or "eng", and every type but "user" logs.
     */
    private static final boolean isDebugBuild = !Build.TYPE.equals("user");

    public static void e( String text) {
        if ( isDebugBuild) {
            Exception loge = new Exception();
            // Frame 0 is this method, frame 1 its caller and frame 2 the caller's caller. Both
            // file:line pairs are logged, e.g. "[A.java : 42] B.java 17 text".
            StackTraceElement prevElement = loge.getStackTrace()[1];
            StackTraceElement curElement = loge.getStackTrace()[2];
            String address = String.format("[%s : %s] %s %s %s", prevElement.getFileName(),prevElement.getLineNumber(),curElement.getFileName(),curElement.getLineNumber(),text);
            Log.e(TAG, address);
        }
    }
    public static void w( String text) {
        if ( isDebugBuild) {
            Exception loge = new Exception();
            StackTraceElement prevElement = loge.getStackTrace()[1];
            StackTraceElement curElement = loge.getStackTrace()[2];
            String address = String.format("[%s : %s] %s %s %s", prevElement.getFileName(),prevElement.getLineNumber(),curElement.getFileName(),curElement.getLineNumber(),text);
            Log.w(TAG, address);
        }
    }
    public static void i( String text) {
        if ( isDebugBuild) {
            // Frame 1 is the direct caller. Each call has its own, so threads do not mix them up.
            Exception lastException = new Exception();
            StackTraceElement lastElement = lastException.getStackTrace()[1];
            Log.i(TAG, String.format("[%s : %d] %s", lastElement.getFileName(), lastElement.getLineNumber(), text));
        }
    }
    public static void d(String text) {
        if ( isDebugBuild) {
            Exception lastException = new Exception();
            StackTraceElement lastElement = lastException.getStackTrace()[1];
            Log.d(TAG, String.format("[%s : %d] %s", lastElement.getFileName(), lastElement.getLineNumber(), text));
        }
    }

    public static void v(String text) {
        if ( isDebugBuild) {
            Exception lastException = new Exception();
            StackTraceElement lastElement = lastException.getStackTrace()[1];
            Log.v(TAG, String.format("[%s : %d] %s", lastElement.getFileName(), lastElement.getLineNumber(), text));
        }
    }

}
