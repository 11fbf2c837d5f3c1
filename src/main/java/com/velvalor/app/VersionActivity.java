/*
 * Shows the version screen: a logo picked by app variant, the version label, a button that opens a
 * store listing and a back button. onCreate sets the layout, looks up the views, then wires their
 * clicks. The certi check inherited from the base activity runs again on every resume.
 */
package com.velvalor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvalor.app.util.TobBarActivity;

public class VersionActivity extends TobBarActivity {
	public static final String TAG = "VersionActivity";

	@Override
	public CharSequence getTopbarTitle() {
		// No title is supplied, and both top-bar click handlers below are empty, so the top bar
		// carries no action on this screen.
		return null;
	}

	@Override
	protected void onTopBarLeftClick(View v) {
	}

	@Override
	protected void onTopBarRightClick(View v) {
	}

	Button btnAppdownload, btnBack;
	TextView tvVersion;
	
	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		initContentView();
		setEventAction();
	}
	void initContentView(){
		if(SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		}else{
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}
		tvVersion = findViewById(R.id.tvVersion);
		// For a version name of 1.2, the label reads "Version : 1.2".
		tvVersion.setText("Version : " + SharedManager.getAppVersionName());
		btnAppdownload = findViewById(R.id.btnAppdownload);
		btnBack = findViewById(R.id.btn_back);
	}
	void setEventAction(){
		btnAppdownload.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
				// The market: scheme hands the listing to whichever store app handles that scheme.
				intent.setData(Uri.parse("market://details?id=com.cyritec.app"));
				startActivity(intent);    	
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	@Override
    public void onBackPressed(){
		super.onBackPressed();
		finish();
    }
}
