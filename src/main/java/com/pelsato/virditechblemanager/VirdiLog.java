package com.pelsato.virditechblemanager;

import android.util.Log;

/**
 * This class is used to view the Log.
 * 
 * Note : Adjust the enabled variable to enable which logs to view.
 *        If enabled = false the logs will not be visible.
 *        If enabled = true the logs will be visible.
 * */

public class VirdiLog {

    private static final String TAG = "VirdiLog";
    /**
     * When true, all methods write under tag "VirdiLog". Set it to false to silence every one,
     * printDataLog included.
     */
    private static final boolean enabled = true;

    public static void error(String aTag,
                             String message) {
        if (enabled)
            Log.e(TAG, "[" + aTag + ".java] " + message);
    }

    public static void debug(String aTag,
                             String message) {
        if (enabled)
            Log.d(TAG, "[" + aTag + ".java] " + message);
    }

    public static void info(String aTag,
                            String message) {
        if (enabled)
            Log.i(TAG, "[" + aTag + ".java] " + message);
    }

    public static void verbose(String aTag,
                               String message) {
        if (enabled)
            Log.v(TAG, "[" + aTag + ".java] " + message);
    }

    public static void warning(String aTag,
                               String message) {
        if (enabled)
            Log.w(TAG, "[" + aTag + ".java] " + message);
    }
    
    /**
     * Throws NullPointerException on a null pData while enabled. An empty array logs only the
     * description and " : ".
     */
    public static void printDataLog(String pDescription, byte[] pData) {
        if (enabled) {
            StringBuilder stringBuilder = new StringBuilder();
            int dataLength = pData.length;
            for (int ix = 0; ix < dataLength; ++ix) {
                stringBuilder.append(Integer.toHexString(pData[ix] & 0xFF)).append(" " );
            }
            Log.i(TAG, pDescription + " : " + stringBuilder.toString());
        }
    }
}
