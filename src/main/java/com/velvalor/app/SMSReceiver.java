package com.velvalor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the certification number out of an incoming SMS and hands it, as the String obj of a
 * Message, to the handler that the phone certification screen sets while it is in front.
 */
public class SMSReceiver extends BroadcastReceiver {

    private static final Pattern CERTIFICATION_NUMBER = Pattern.compile("\\d+");

    private static Handler phoneHandler;

    public static void setphoneHandler(Handler handler) {
        phoneHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Handler handler = phoneHandler;
        if (handler == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(message.getMessageBody());
        }
        Matcher number = CERTIFICATION_NUMBER.matcher(text);
        if (number.find()) {
            handler.sendMessage(Message.obtain(handler, 0, number.group()));
        }
    }
}
