/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived hands the message's notification part and its data map to sendNotification.
 * That method takes the text from the "message" data entry and builds a notification that opens
 * IntroActivity with the "picture" value as an extra. It attaches the picture when it can be
 * downloaded, registers the channel on API 26 and later, and posts the notification. Every post
 * uses notification id 0, so a new message replaces the one on screen, while numMessages keeps
 * counting within this service instance.
 */
package com.velvalor.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.layout.IntroActivity;
import com.velvalor.app.util.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * FCM service.
 */
public class CommonFirebaseMessagingService extends FirebaseMessagingService {
	// Channel info.
	private static final String CHANNEL_NAME = "FCM";
	/**
	 * CHANNEL_NAME and this description label the channel created in sendNotification, as shown in
	 * the system's notification settings.
	 */
	private static final String CHANNEL_DESC = "Firebase Cloud Messaging";

	// notification message param.
	public static final String FCM_PARAM = "picture";

	/**
	 * Badge count passed to setNumber; it lives in this object, so it starts again at 0 whenever a
	 * new service instance is created.
	 */
	private int numMessages = 0;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Trace.d("onMessageReceived");

		super.onMessageReceived(message);

		// getNotification() is null for data-only messages; sendNotification then uses messageBody
		// as the picture summary.
		sendNotification(message.getNotification(), message.getData());
	}

	/**
	 * notification 생성
	 *
	 * @param data
	 */
	private void sendNotification(RemoteMessage.Notification notifData, Map<String, String> data) {
		// A non-empty data map without a "message" entry posts nothing; an empty map passes this
		// check, leaving the text and the picture URL null.
		if (data != null && data.size() > 0) {
			Trace.d("data:" + data.toString());
			if (!data.containsKey("message")) {
				return;
			}
		}

		String messageBody = data.get("message");
		Bundle bundle = new Bundle();
		// IntroActivity receives the picture URL under the same "picture" key that is used below
		// for the download.
		bundle.putString(FCM_PARAM, data.get(FCM_PARAM));

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		String title = "";
		if(ManagerApplication.isVirdiApp()) {
			title = getString(R.string.app_name_v);
		}else {
			title = getString(R.string.app_name_n);
		}

		Intent intent = new Intent(this, IntroActivity.class);
		intent.putExtras(bundle);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all notifications,
		// replacing its extras with the latest message's bundle.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = null;
		// The two builders differ only in the small icon; setNumber(++numMessages) pre-increments,
		// so the first message shows 1 and the second shows 2.
		if(ManagerApplication.isVirdiApp()){
			mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
					.setContentTitle(title)
					.setContentText(messageBody)
					.setAutoCancel(true)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.cyritec_user_icon_v)
					.setSound(uri)
					.setNumber(++numMessages);
		}else {
			mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
					.setContentTitle(title)
					.setContentText(messageBody)
					.setAutoCancel(true)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.cyritec_user_icon_n)
					.setSound(uri)
					.setNumber(++numMessages);
		}

		if (mBuilder != null) {
			try {
				// The picture is fetched synchronously before posting; if the URL is malformed or
				// reading it throws IOException, the notification is still posted, only without
				// the big picture.
				String pictureUrl = data.get(FCM_PARAM);
				if (pictureUrl != null && !"".equals(pictureUrl)) {
					URL url= new URL(pictureUrl);
					InputStream in = url.openConnection().getInputStream();
					final Bitmap image = BitmapFactory.decodeStream(in);
					in.close();
					mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(image)
							.setSummaryText(notifData != null ? notifData.getBody() : messageBody));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Oreo 버전 이상(API 26)일 경우에만 동작
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel whose id already exists is allowed, but on later messages the
				// system updates at most its name and description, so the lights and vibration set
				// here apply only when the channel is first created.
				NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

				notificationChannel.setDescription(CHANNEL_DESC);
				notificationChannel.setShowBadge(true);
				notificationChannel.canShowBadge();

				// LED 사용
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);

				// 알림 진동
				long[] vibrationPattern = new long[]{100, 200, 300, 400, 500};
				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(vibrationPattern);

				// 알림 채널 등록
				notificationManager.createNotificationChannel(notificationChannel);
			}

			// Fixed id 0 replaces any notification posted earlier by this service instead of
			// stacking a new one.
			notificationManager.notify(0, mBuilder.build());
		}
	}

	/**
	 * The refreshed token is only logged here; this method neither stores it nor sends it
	 * anywhere.
	 */
	@Override
	public void onNewToken(String pToken) {
		super.onNewToken(pToken);
		Trace.d("onNewToken:" + pToken);
	}
}
