/*
 * Shows the installed version name and a logo chosen by ManagerApplication.isVirdiApp, with a
 * button that opens a store listing and a back button that closes the screen. In onCreate,
 * initContentView must run before setEventAction, because the listeners are attached to views that
 * initContentView looks up.
 */
package com.velvalor.app.layout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.Trace;

public class VersionActivity extends TobBarActivity{
	public final static String TAG = "VersionActivity";
	
	Button btnAppdownload, btnBack;
	TextView tvVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_version);
		
		initContentView();
		setEventAction();
	}

	@Override
	protected void onResume(){
		super.onResume();

		certi(this); //인증과정
	}
	
	@Override
	protected void onPause() {
		super.onPause();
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
		
		tvVersion = findViewById(R.id.tvVersion);
		// The version text is set once in onCreate and is not refreshed in onResume.
		tvVersion.setText("Version : " +  ManagerApplication.getAppVersionName());
		btnAppdownload = findViewById(R.id.btnAppdownload);
		btnBack = findViewById(R.id.btn_back);
	}
	void setEventAction(){
		btnAppdownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
				// The market URI names a fixed package id rather than getPackageName(), so it
				// opens that listing whichever app is running.
				appStoreIntent.setData(Uri.parse("market://details?id="+"com.cyritec.app"));
				startActivity(appStoreIntent);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VersionActivity.this.onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calling finish after super.onBackPressed ends this activity even if the inherited back
		// handling does not.
		finish();
	}
}
