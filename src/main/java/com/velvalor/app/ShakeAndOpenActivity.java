/*
 * Settings screen for the shake-triggered background service. The user turns
 * ShakeBackgroundService on or off, picks its shake threshold on a seek bar and toggles two
 * notification preferences, and every value is stored through SharedManager's static accessors.
 * onCreate builds the views and the seek bar listener once. onResume calls certi and then
 * setEventAction, which reads the live service state and the stored preferences again and rebinds
 * the check boxes, so the screen reflects changes made while it was paused. From API 23, switching
 * shake on may first open the system battery-optimization request, and the answer comes back
 * through onActivityResult.
 */
package com.velvalor.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velvalor.app.util.TobBarActivity;

public class ShakeAndOpenActivity extends TobBarActivity {

	public static final String TAG = "ShakeAndOpenActivity";

	ScrollView svMain;
	CheckBox ckbShake;
	CheckBox ckbNoti;
	CheckBox ckbTitleNoti;
	Button btnBack;
	ImageView ivImage;

	SeekBar sbShakeThreshHold;
	/**
	 * Seek bar range 0..20, which onProgressChanged maps to stored thresholds 5.0..25.0 by adding
	 * 5.
	 */
	public static final int SHAKE_MAX = 20;
	/**
	 * Request code for the battery-optimization request; onActivityResult compares against it to
	 * recognise the answer.
	 */
	public static int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shakeandopen);
		initContentView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
		setEventAction();
	}

	void initContentView() {
		// Chooses one of two logo drawables depending on whether the installed package name
		// matches SharedManager.isVirdiApp().
		if( SharedManager.isVirdiApp() ) {
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		} else {
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}

		svMain = findViewById(R.id.svMain);

		ckbShake = findViewById(R.id.ckbPush);
		ckbNoti = findViewById(R.id.ckbNoti);
		ckbTitleNoti = findViewById(R.id.ckbTitleNoti);
		btnBack = findViewById(R.id.btn_back);
		ivImage = findViewById(R.id.ivImage);

		/**
		 * 흔들기 실행
		 */
		sbShakeThreshHold = findViewById(R.id.sbShakeThreshHold);
		// The max is set before the stored threshold is restored at the end of this method, so the
		// restored position lands inside 0..20.
		sbShakeThreshHold.setMax(SHAKE_MAX);
		sbShakeThreshHold
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// shake는 5.0~25.0
						SharedManager.setShake((progress + 5) * 1.0f);
						// Image bands: progress 0–6 shows shake_01, 7–12 shows shake_02 and 13–20
						// shows shake_03.
						if (progress >= 0 && progress <= 6) {
							ivImage.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.shake_01));
						} else if (progress <= 12) {
							ivImage.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.shake_02));
						} else if (progress >= 12) {
							ivImage.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.shake_03));
						}
						Log.e(TAG, "force : " + SharedManager.getShake());
					}
				});
		// Inverse of onProgressChanged: a stored 15.0 gives progress 10, and the cast truncates,
		// so 12.7 gives 7; because the listener is attached first, a changed position also updates
		// the image.
		sbShakeThreshHold.setProgress((int) (SharedManager.getShake() - 5));

	}

	void setEventAction() {
		// The enabled state and visibility follow the service the system reports as running, not
		// the stored useshake flag.
		sbShakeThreshHold.setEnabled(SharedManager.isShakeServiceRunning());
		boolean use = SharedManager.isShakeServiceRunning();
		if (use) {
			svMain.setVisibility(View.VISIBLE);
		} else {
			svMain.setVisibility(View.GONE);
		}
		// Detached first, so showing the service's state does not start or stop it again.
		ckbShake.setOnCheckedChangeListener(null);
		ckbShake.setChecked(use);
		ckbShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@TargetApi(Build.VERSION_CODES.M)
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// On API 23+ the service starts at once only if the app is already exempt from
				// battery optimizations; otherwise the system request is opened and the start is
				// left to onActivityResult.
				if (isChecked) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						Intent intent = new Intent();
						PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
						String packageName = getApplicationContext().getPackageName();
						if (pm.isIgnoringBatteryOptimizations(packageName))
						{
							startShakeService();
						}
						else
						{
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							intent.setData(Uri.parse("package:" + packageName));
							startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						}
					}
					else
					{
						startShakeService();
					}
					//백그라운드 권한 요청 Activity
				} else {
					stopShakeService();
				}
				// The slider and scroll view follow isChecked right away, even while a start is
				// still waiting on the battery request.
				sbShakeThreshHold.setEnabled(isChecked);
				if (isChecked) {
					svMain.setVisibility(View.VISIBLE);
				} else {
					svMain.setVisibility(View.GONE);
				}
			}
		});
		// Detached before setChecked for the same reason as ckbShake, so restoring the stored
		// state does not write it back through setNoti.
		ckbNoti.setOnCheckedChangeListener(null);
		if (SharedManager.useNoti()) {
			ckbNoti.setChecked(true);
		} else {
			ckbNoti.setChecked(false);
		}
		ckbNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setNoti(true);
				} else {
					setNoti(false);
				}
			}
		});

		ckbTitleNoti.setOnCheckedChangeListener( null );
		if( SharedManager.useTitleBar() ) {
			ckbTitleNoti.setChecked( true );
		} else {
			ckbTitleNoti.setChecked( false );
		}

		ckbTitleNoti.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked ) {
					SharedManager.setTitleBar( true );
				} else {
					SharedManager.setTitleBar( false);
					Toast.makeText(ShakeAndOpenActivity.this, getResources().getString(R.string.msg_showonstatusbar), Toast.LENGTH_LONG).show();
				}

				// startShakeService stops any running instance and starts a new one, so a running
				// service is restarted once the new title-bar value is stored.
				if( SharedManager.isShakeServiceRunning() ) startShakeService();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	void setNoti(boolean use) {
		SharedManager.setNoti(use);
	}

	/**
	 * 
	 * 백그라운드 실행
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.M)
	public void startShakeService() {

		// The boolean overload writes the useshake preference, which is separate from the float
		// threshold stored under "shake".
		SharedManager.setShake(true);
		// Each pass looks up a running instance and stops it, until the system no longer lists
		// one; only then is a new instance started from the application context.
		while (SharedManager.isShakeServiceRunning()) {
			Intent checkIntent = SharedManager.getShakeService();
			stopService(checkIntent);
		}
		startService(new Intent(getApplicationContext(),
				ShakeBackgroundService.class));
	}

	/**
	 * 
	 * 백그라운드 종료
	 */
	public void stopShakeService() {
		// The flag is cleared before stopping, so useShake already reads false while the loop
		// below waits for the service to vanish.
		SharedManager.setShake(false);
	
		while (SharedManager.isShakeServiceRunning()) {
			Intent checkIntent = SharedManager.getShakeService();
			stopService(checkIntent);
		}
	}

	@Override
	protected void onTopBarLeftClick(View view) {

	}

	@Override
	protected void onTopBarRightClick(View view) {

	}

	@Override
	public CharSequence getTopbarTitle() {
		return null;
	}

	public void onBackPressed() {
		super.onBackPressed();
		// finish is called after the default back handling.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
		{
			// Only RESULT_OK starts the service; any other result leaves it unstarted.
			if (resultCode == RESULT_OK)
			{
				startShakeService();
			}
		}
	}
}
