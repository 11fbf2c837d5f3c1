/*
 * Lets the user switch a background shake service on and off, set its sensitivity and toggle two
 * notification options, keeping all of them in static state on ManagerApplication. From Android M
 * upward, turning the shake box on first checks whether the app is exempt from battery
 * optimization. If it is not, the system exemption screen is launched, and the launcher callback
 * either starts the service or unchecks the box. onResume calls setEventAction each time, which
 * reloads the check boxes from stored values with their listeners detached, so a reload never runs
 * the start or stop paths.
 */
package com.velvalor.app.layout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.receiver.ShakeBackgroundService;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.Trace;

public class ShakeAndOpenActivity extends TobBarActivity{
	public final static String TAG = "ShakeAndOpenActivity";

 	Button btnBack;
	CheckBox ckbNoti, ckbShake, ckbTitleNoti;
	SeekBar sbShakeThreshHold;

 	ScrollView svMain;
 	/**
 	 * Upper end of the seek bar; progress 0 to 20 is stored as a sensitivity of 5 to 25.
 	 */
 	public static final int SHAKE_MAX = 20;
 	ImageView ivImage;

 	private ActivityResultLauncher<Intent> batteryOptLauncher;
	/**
	 * Request code matched in onActivityResult; results from batteryOptLauncher go to its own
	 * callback instead.
	 */
	public static int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shakeandopen);

		initContentView();
		registerLaunchers();
		setEventAction();
	}

	@Override
	protected void onResume(){
		super.onResume();

		certi(this); //인증과정
		setEventAction();
	}

	@Override
	public CharSequence getTopbarTitle() {
		return null;
	}
	@Override
	protected void onTopBarLeftClick(View leftButton) {

	}

	@Override
	protected void onTopBarRightClick(View rightButton) {

	}

	void initContentView(){
		if(ManagerApplication.isVirdiApp()) findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		else findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);

		svMain = findViewById(R.id.svMain);
		ckbShake = findViewById(R.id.ckbPush);
		ckbNoti = findViewById(R.id.ckbNoti);
		ckbTitleNoti = findViewById(R.id.ckbTitleNoti);
		btnBack = findViewById(R.id.btn_back);
		ivImage = findViewById(R.id.ivImage);

		sbShakeThreshHold = findViewById(R.id.sbShakeThreshHold);
		sbShakeThreshHold.setMax(SHAKE_MAX);
		sbShakeThreshHold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 진행값 0~SHAKE_MAX 를 흔들기 감도 5~(SHAKE_MAX+5) 로 저장
				ManagerApplication.setShake(progress+5);

				// Progress 0 to 6 shows shake_01, 7 to 12 shows shake_02, and 13 to 20 shows
				// shake_03; for example, progress 10 stores 15 and shows shake_02.
				if(progress >= 0 && progress <= 6){
					ivImage.setImageResource(R.drawable.shake_01);
				}
				else if(progress <= 12){
					ivImage.setImageResource(R.drawable.shake_02);
				}
				else if(progress >= 12){
					ivImage.setImageResource(R.drawable.shake_03);
				}

				Log.e(TAG, "force : " + ManagerApplication.getShake());
			}
		});
		// This runs after the listener is attached, so when restoring moves the bar, the matching
		// image is also chosen; a stored 15 gives progress 10.
		sbShakeThreshHold.setProgress((int) (ManagerApplication.getShake()-5));
	}

	/** Activity Result 콜백 등록 */
	private void registerLaunchers()
	{
		// Registered in onCreate, before the activity is started, as registerForActivityResult
		// requires.
		batteryOptLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {

					// The result code is not used; the exemption is read again because the user
					// may have backed out of the screen, and unchecking the box runs its listener,
					// which stops the service.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isIgnoringBatteryOptimizations())
					{
						if (ckbShake.isChecked())
						{
							ckbShake.setChecked(false);
						}

						Toast.makeText(this, "please check1", Toast.LENGTH_LONG).show();
					}
					else
					{
						startShakeService();
					}
				}
		);
	}

	private void setEventAction(){
		ckbShake.setOnCheckedChangeListener((buttonView, isChecked) -> {

			if (isChecked)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isIgnoringBatteryOptimizations())
				{
					requestIgnoreBatteryOptimizations();
				}
				else
				{
					startShakeService();
				}
			}
			else
			{
				stopShakeService();
			}

			// The threshold bar and svMain are only usable while shaking is on.
			sbShakeThreshHold.setEnabled(isChecked);
			svMain.setVisibility(isChecked == true ? View.VISIBLE : View.GONE);
		});

		// The listener is detached first, so setting the stored value does not call setNoti back.
		ckbNoti.setOnCheckedChangeListener(null);
		ckbNoti.setChecked(ManagerApplication.useNoti());
		ckbNoti.setOnCheckedChangeListener((buttonView, isChecked) -> setNoti(isChecked));

		ckbTitleNoti.setOnCheckedChangeListener(null);
		ckbTitleNoti.setChecked(ManagerApplication.useTitleBar());
		ckbTitleNoti.setOnCheckedChangeListener((buttonView, isChecked) -> {
			ManagerApplication.setTitleBar(isChecked);
			if(isChecked == false){
				Toast.makeText(ShakeAndOpenActivity.this, getString(R.string.msg_showonstatusbar), Toast.LENGTH_LONG).show();
			}

			// A running service is sent a new start request after the title bar option changes.
			if (ManagerApplication.isShakeServiceRunning()) {
				startShakeService();
			}
		});

 		btnBack.setOnClickListener(v -> ShakeAndOpenActivity.this.onBackPressed());

		syncUiFromServiceState();
	}

	/** 서비스 상태값과 UI 정합성 맞춤 */
	private void syncUiFromServiceState()
	{
		boolean shakeOn = ManagerApplication.isShakeServiceRunning();
		// Detaching before setChecked keeps this reload from starting or stopping the service; the
		// stored running flag decides the box state.
		ckbShake.setOnCheckedChangeListener(null);
		ckbShake.setChecked(shakeOn);
		ckbShake.setOnCheckedChangeListener((buttonView, isChecked) -> {

			if (isChecked)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isIgnoringBatteryOptimizations())
				{
					requestIgnoreBatteryOptimizations();
				}
				else
				{
					startShakeService();
				}
			}
			else
			{
				stopShakeService();
			}

			sbShakeThreshHold.setEnabled(isChecked);
			svMain.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});

		sbShakeThreshHold.setEnabled(shakeOn);
		svMain.setVisibility(shakeOn ? View.VISIBLE : View.GONE);
	}

	private boolean isIgnoringBatteryOptimizations()
	{
		// Below M there is no battery optimization exemption, so it counts as granted; a null
		// PowerManager counts as not granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
	}

	/**
	 * 배터리 최적화 예외 설정 화면 호출 (실패 시 설정 목록 화면으로 대체) */
	private void requestIgnoreBatteryOptimizations()
	{
		String packageName = getPackageName();

		// The package URI asks about this app directly, while the fallback opens the general list
		// where the user must find the app.
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
				.setData(Uri.parse("package:" + packageName));

		try
		{
			batteryOptLauncher.launch(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			try
			{
				batteryOptLauncher.launch(fallback);
			}
			catch (ActivityNotFoundException ex2)
			{
				// 최종 실패 시 토글 OFF + 안내
				if (ckbShake.isChecked())
				{
					// Unchecking runs the box listener, which stops the service and hides the
					// threshold controls.
					ckbShake.setChecked(false);
				}

				Toast.makeText(this, "please check2", Toast.LENGTH_LONG).show();
			}
		}
	}

	void setNoti(boolean check)
	{
		ManagerApplication.setNoti(check);
	}

	public void startShakeService(){
		// From O upward the loop exits at once, so a running service gets a second start request;
		// below O the service is stopped until the running flag clears.
		while(ManagerApplication.isShakeServiceRunning()){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) break;
			else stopShakeService();
		}
		// The stored flag is set after stopShakeService has cleared it, before the service is started.
		ManagerApplication.setShake(true);
		{
			Intent srvIntent = new Intent(getApplicationContext(), ShakeBackgroundService.class);
			// From O upward a background start must go through startForegroundService, and the
			// service must then call startForeground promptly.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(srvIntent);
			}
			else {
				startService(srvIntent);
			}
		}
	}

	public void stopShakeService(){
		// The flag is cleared first, then stopService is called repeatedly until
		// ManagerApplication reports the service stopped.
		ManagerApplication.setShake(false);
		while(ManagerApplication.isShakeServiceRunning()){
			stopService(ManagerApplication.getShakeService());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code, and only with RESULT_OK, starts the service here.
		if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				startShakeService();
			}

		}
	}
}
