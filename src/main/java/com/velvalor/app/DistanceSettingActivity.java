/*
 * Lets the user set an RSSI threshold with a seek bar whose progress of 0..40 maps to -95..-55.
 * The value is stored through SharedManager on every change. Each change also swaps in a distance
 * picture chosen from five progress bands. The saved value is restored into the bar when the
 * screen is built.
 */
package com.velvalor.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.velvalor.app.util.TobBarActivity;

/**
 * Activity class display distance range setting screen.
 */
public class DistanceSettingActivity extends TobBarActivity {
	public static final String TAG = "DistanceSettingActivity";
	/**
	 * Width of the RSSI range in steps: progress 0 is -95 and progress 40 is -55.
	 */
	public static final int RSSI_MAX = 40;
	Button btnBack;
	ImageView ivImage;
	ImageView ivImage2;
	SeekBar sbRssiThreshHold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distance_setting);
		initContentView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
		setEventAction();
	}
	
	void initContentView() {
		if (SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		}else{
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}
		btnBack = findViewById(R.id.btn_back);
		ivImage = findViewById(R.id.ivImage);
		ivImage2 = findViewById(R.id.ivImage2);
		sbRssiThreshHold = findViewById(R.id.sbRssiThreshHold);
		// rssi : -95 ~ -55
		sbRssiThreshHold.setMax(RSSI_MAX);
		sbRssiThreshHold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// rssi : -95 ~ -55
				SharedManager.setRssi(progress-95);
				if (progress >= 0 && progress <=8){
					ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_01));
				}else if (progress <= 16){
					ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_02));
				}else if (progress <= 24){
					ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_03));
				}else if (progress <= 32){
					ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_04));
				}else{
					ivImage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.distance_05));
				}
				Log.e(TAG, "rssi : " + SharedManager.getRssi());
			}
		});
		// Inverse of the mapping above: a stored -75 becomes progress 20, and SeekBar clamps
		// anything outside 0..40. The listener is attached first, so a restored value that changes
		// the progress updates the picture and is written back.
		sbRssiThreshHold.setProgress(SharedManager.getRssi()+95);
	}
	
	/**
	 * Runs from onResume, so the back listener is set again on each return; the new listener
	 * replaces the old one.
	 */
	void setEventAction() {
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onTopBarLeftClick(View view) {}

	@Override
	protected void onTopBarRightClick(View view) {}

	@Override
	public CharSequence getTopbarTitle() {
		// TopbarTitle(null  = no show)
		return null;
	}
}
