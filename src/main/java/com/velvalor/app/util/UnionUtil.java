/*
 * Stateless static helpers: formatting a hex string as a colon-separated MAC address, a pattern
 * check for email addresses, mapping a result code to a localized message, and a short vibration.
 */
package com.velvalor.app.util;

import android.content.Context;
import android.os.Vibrator;

import com.velvalor.app.R;

import java.util.regex.Pattern;

public class UnionUtil {
    private static final String TAG = "UnionUtil";

    /**
     * Walks the string from its end, prepending each character and a colon after every second one
     * except before the first character, so pairs are counted from the right. "A1B2C3" becomes
     * "A1:B2:C3"; with an odd length the lone character leads, "ABC" giving "A:BC"; an empty
     * string returns empty.
     */
    public static String convertMacAddress(String str) {

        String ret = "";
        boolean isflag = false;
        for (int i = str.length() - 1; i >= 0; i--) {
            ret = str.charAt(i) + ret;
            if (i > 0) {
                if (isflag) {
                    ret = ":" + ret;
                    isflag = false;
                } else {
                    isflag = true;
                }
            }
        }
        Trace.d(" convertMacAddress() org Address : " + str + "  convert address : " + ret);
        return ret;
    }

    public static boolean isEmail(String email) {

        if (email == null) return false;

        String pattern = "[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+";
        return Pattern.matches(pattern, email.trim());
    }

    /**
     * Compares the code against a fixed list of four-character codes, each with its own string
     * resource; 2109 and 3109 share one message. Any other code gets the try-again text, a new
     * line and the code, so "9999" ends in "ErrorCode:9999".
     */
    public static String getErrorMsg(Context context, String errorCd) {
        String errorMessage = null;

        if (errorCd.equals("0000")) {
            errorMessage = context.getString(R.string.does_open_door);
        } else if (errorCd.equals("5003")) {
            errorMessage = context.getString(R.string.msg_termianlError3005);
        } else if (errorCd.equals("8003")) {
            errorMessage = context.getString(R.string.msg_termianlError3008);
        } else if (errorCd.equals("5005")) {
            errorMessage = context.getString(R.string.msg_terminalBusy);
        } else if (errorCd.equals("1009")) {
            errorMessage = context.getString(R.string.msg_noUser);
        } else if (errorCd.equals("2009")) {
            errorMessage = context.getString(R.string.msg_invalidKey);
        } else if (errorCd.equals("3009")) {
            errorMessage = context.getString(R.string.msg_invalidData);
        } else if (errorCd.equals("4009")) {
            errorMessage = context.getString(R.string.msg_keyExpired);
        } else if (errorCd.equals("5009")) {
            errorMessage = context.getString(R.string.msg_keyNotYet);
        } else if (errorCd.equals("6009")) {
            errorMessage = context.getString(R.string.msg_invalidPhone);
        } else if (errorCd.equals("7009")) {
            errorMessage = context.getString(R.string.msg_invalidIssuecnt);
        } else if (errorCd.equals("8009")) {
            errorMessage = context.getString(R.string.msg_invalidAuthType);
        } else if (errorCd.equals("1109")) {
            errorMessage = context.getString(R.string.msg_cannotAccess);
        } else if (errorCd.equals("2109")) {
            errorMessage = context.getString(R.string.msg_cannotPassBack);
        } else if (errorCd.equals("3109")) {
            errorMessage = context.getString(R.string.msg_cannotPassBack);
        } else if (errorCd.equals("4109")) {
            errorMessage = context.getString(R.string.msg_terminalError9014);
        } else if (errorCd.equals("5109")) {
            errorMessage = context.getString(R.string.msg_terminalError9015);
        } else if (errorCd.equals("6109")) {
            errorMessage = context.getString(R.string.msg_terminalError9016);
        } else if (errorCd.equals("100F")) {
            errorMessage = context.getString(R.string.msg_networkDisconnect);
        } else {
            errorMessage = context.getString(R.string.msg_tryAgain) + "\nErrorCode:" + errorCd;
        }

        return errorMessage;
    }

    /**
     * Vibrates for milli milliseconds; any exception, such as a SecurityException without the
     * vibrate permission, is printed and not passed on.
     */
    public static void getVibrate(Context activity, int milli) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(milli);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
