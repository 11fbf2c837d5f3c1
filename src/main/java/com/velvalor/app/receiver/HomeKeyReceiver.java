/*
 * Marks the app as having gone to the background when the user presses home, opens recent apps, or
 * the screen turns off. Each of these cases sets ManagerApplication.fromBackground to true and
 * isCheckPassword to false; other intents and other reasons change nothing.
 */
package com.velvalor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.util.Trace;

public class HomeKeyReceiver extends BroadcastReceiver {
	static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Trace.d("HomeKeyReceiver");
		String action = intent.getAction();
		// A system-dialog close carries a "reason" extra; only the home-key and recent-apps
		// reasons count as leaving the app, and a missing reason is ignored.
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			if (reason != null) {
				if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					ManagerApplication.fromBackground = true;
					ManagerApplication.isCheckPassword = false;
					// home button pressed
				} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
					ManagerApplication.fromBackground = true;
					ManagerApplication.isCheckPassword = false;
					// long press home button pressed
				}
			}
		}else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			ManagerApplication.fromBackground = true;
			ManagerApplication.isCheckPassword = false;
		}
	}
}
