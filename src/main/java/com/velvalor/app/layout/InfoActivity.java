/*
 * Shows the settings menu, with the app version and the on/off states of password and shake, plus
 * rows that open each setting's own screen. The states are read again in onResume, so a change
 * made in a sub-screen shows when the user returns. A hidden gesture on the logo toggles the
 * stored server type between test and real. It then deletes the mobile keys, clears preferences
 * and restarts at IntroActivity.
 */
package com.velvalor.app.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.Preferences;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.Trace;

public class InfoActivity extends TobBarActivity {

	public static final String TAG = InfoActivity.class.getSimpleName();
	ImageView ivLogo;
	private RelativeLayout rlVersion, rlQuickGuide, rlAccoundInfo, rlPush,
			rlRssi, rlShake;
	private TextView tvVersion;
	private RelativeLayout mRlPassword;
    private TextView mTvPassword;

	private TextView mTvShake;

	private Button btnBack;

	/**
	 * Counts logo taps; it is not reset on pause, so taps add up across visits while the activity
	 * lives.
	 */
	private int clickCount = 0;
	private final int counting = 5;
	private boolean usePassword;

	@Override protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		initContentView();
		setEventAction();

		// Runs after the listeners are set but before any tap can reach the Preferences calls in
		// them.
		Preferences.getInstance().init(this);
	}

	@Override protected void onResume() {
		super.onResume();
		certi(this);

		tvVersion.setText(ManagerApplication.getAppVersionName());

        // The password row reads "on" exactly when the stored password is non-empty.
        if ("".equals(ManagerApplication.getMobileKeyDBHelper().getPassword())) {
            usePassword = false;
        } else {
            usePassword = true;
        }

        if (usePassword) {
            mTvPassword.setText(getString(R.string.on));
        } else {
            mTvPassword.setText(getString(R.string.off));
        }
        
        // The shake label reflects whether the shake service is running at the moment of resume.
        if (ManagerApplication.isShakeServiceRunning()) {
        	mTvShake.setText(getString(R.string.on));
        } else {
        	mTvShake.setText(getString(R.string.off));
        }
	}

	@Override protected void onPause() {
		super.onPause();

	}

	void initContentView() {
		ivLogo = findViewById(R.id.ivLogo);
		
		if (ManagerApplication.isVirdiApp()) {
			ivLogo.setBackgroundResource(R.drawable.logo_v);
		} else {
			ivLogo.setBackgroundResource(R.drawable.logo_n);
		}
		
		
		rlVersion = findViewById(R.id.rlVersion);
		rlQuickGuide = findViewById(R.id.rlQuickGuide);
		rlAccoundInfo = findViewById(R.id.rlAccoundInfo);
		rlPush = findViewById(R.id.rlPush);
		rlRssi = findViewById(R.id.rlRssi);
		rlShake = findViewById(R.id.rlShake);
		btnBack = findViewById(R.id.btn_back);

		mRlPassword = findViewById(R.id.mRlPassword);
		mTvPassword = findViewById(R.id.mTvPassword);
		tvVersion = findViewById(R.id.tvVersion);
		mTvShake = findViewById(R.id.mTvShake);
	}

	void setEventAction() {

		// repeated taps on the logo offer switching between test and real server
		ivLogo.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {

				// The counter must exceed 5 before the dialog shows. Taps 1 to 6 raise it from 0
				// to 6, and the seventh tap opens the dialog and resets it.
				if (clickCount > counting) {
					final boolean isTestServer = Preferences.getInstance().getBooleanPreferences(Preferences.SERVER_TYPE);
					String alertString = isTestServer ? "Change Real server and logout" : "Change Test server and logout";

					AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
					builder.setCancelable(false);
					builder.setMessage(alertString).setPositiveButton( getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									if (isTestServer) {
										Preferences.getInstance().setBooleanPreferences(Preferences.SERVER_TYPE, false);
									} else {
										Preferences.getInstance().setBooleanPreferences(Preferences.SERVER_TYPE, true);
									}
									if (dialog != null) {
										dialog.dismiss();
									}
									
									// After the server type is switched, all mobile keys are
									// deleted and preferences are cleared before IntroActivity is
									// started with CLEAR_TOP.
									ManagerApplication.getMobileKeyDBHelper().deleteAllMobileKey(false);
									ManagerApplication.clearPreference();
									
									Intent intent = new Intent(InfoActivity.this, IntroActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					// Reset as soon as the dialog shows, so cancelling means tapping seven more
					// times.
					clickCount = 0;
				} else {
					clickCount++;
				}
			}
		});

		rlVersion.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, VersionActivity.class);
				startActivity(i);
			}
		});
		rlQuickGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The guide opens as a document link through ACTION_VIEW, with a different address
                // for each app variant.
                if (ManagerApplication.isVirdiApp()) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.brand-one.example/VCard/UserGuide.pdf"));
                    startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.brand-two.example/NCard/Guide.pdf"));
                    startActivity(i);
                }
			}
		});
		rlAccoundInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A guest account is sent to LoginActivity with this screen's TAG as the
				// preActivity extra; any other account opens its account info.
				if("guest@mobilekey".equals(ManagerApplication.getAccount().getEmail())){
					Intent i = new Intent(InfoActivity.this, LoginActivity.class);
					i.putExtra("preActivity", TAG);
					startActivity(i);
				}else{
					Intent i = new Intent(InfoActivity.this, AccountInfoActivitiy.class);
					startActivity(i);
				}
			}
		});
		mRlPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, PasswordSettingActivity.class);
				startActivity(i);
			}
		});
		rlPush.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, NotificationSettingActivity.class);
				startActivity(i);
			}
		});
		rlRssi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, DistanceSettingActivity.class);
				startActivity(i);
			}
		});
		rlShake.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InfoActivity.this, ShakeAndOpenActivity.class);
				startActivity(i);
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override protected void onTopBarLeftClick(View v) {
	}

	@Override protected void onTopBarRightClick(View v) {
	}

	@Override public CharSequence getTopbarTitle() {
		return null;
	}

	/**
	 * Finishes after the default back handling.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
