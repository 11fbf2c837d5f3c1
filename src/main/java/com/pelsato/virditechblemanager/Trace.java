/*
 * Writes log lines under one fixed tag, only on non-user device builds, and prefixes each message
 * with the file and line that called it. e and w also add the file and line one stack frame
 * further up, which shows how that caller was reached.
 */
package com.pelsato.virditechblemanager;

import android.os.Build;
import android.util.Log;

public class Trace {

    private static final String TAG = "VelvaLor";
    /**
     * Build.TYPE is the device's build type, "user", "userdebug" or "eng"; every type but "user"
     * logs.
     */
    private static final boolean isDebugBuild = !Build.TYPE.equals("user");


    /**
     * Stack index 0 is this method, 1 its caller and 2 the caller's caller. For example, a call
     * from connect inside BLEConnectManager logs connect's line and the line that called connect.
     */
    public static void e(String sMsg) {
        if (isDebugBuild) {
            Exception e = new Exception();
            StackTraceElement element = e.getStackTrace()[1];
            StackTraceElement elementCaller = e.getStackTrace()[2];

            // Unlike i, d and v, the line numbers here are formatted with %s rather than %d; both
            // print the same digits.
            String sDebugMsg = String.format("[%s : %s] %s %s %s", element.getFileName(), element.getLineNumber(), elementCaller.getFileName(), elementCaller.getLineNumber(), sMsg);

            Log.e(TAG, sDebugMsg);
        }
    }

    public static void w(String sMsg) {
        if (isDebugBuild) {
            Exception e = new Exception();
            StackTraceElement element = e.getStackTrace()[1];
            StackTraceElement elementCaller = e.getStackTrace()[2];

            String sDebugMsg = String.format("[%s : %s] %s %s %s", element.getFileName(), element.getLineNumber(), elementCaller.getFileName(), elementCaller.getLineNumber(), sMsg);

            Log.w(TAG, sDebugMsg);
        }
    }

    /**
     * Logs only the direct caller's file and line.
     */
    public static void i(String sMsg) {
        if (isDebugBuild) {
            Exception e = new Exception();
            StackTraceElement element = e.getStackTrace()[1];
            Log.i(TAG, String.format("[%s : %d] %s", element.getFileName(), element.getLineNumber(), sMsg));
        }
    }

    public static void d(String sMsg) {
        if (isDebugBuild) {
            Exception e = new Exception();
            // Only the direct caller's file and line are logged here.
            StackTraceElement element = e.getStackTrace()[1];
            Log.d(TAG, String.format("[%s : %d] %s", element.getFileName(), element.getLineNumber(), sMsg));
        }
    }

    /**
     * Like d and i, but at verbose level, which logcat filters commonly hide.
     */
    public static void v(String sMsg) {
        if (isDebugBuild) {
            Exception e = new Exception();
            StackTraceElement element = e.getStackTrace()[1];
            Log.v(TAG, String.format("[%s : %d] %s", element.getFileName(), element.getLineNumber(), sMsg));
        }
    }
}
