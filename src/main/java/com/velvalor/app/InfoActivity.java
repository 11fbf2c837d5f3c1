/*
 * Settings menu screen. onCreate binds the rows and gives each a click listener that opens a
 * settings screen, the account or login screen, or the user guide document. onResume fills in the
 * version text and the on or off labels for the password lock and the shake service each time the
 * screen returns to the front, so changes made in child screens show up. Child screens are started
 * without finishing this one, so back from them lands here.
 */
package com.velvalor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.util.TobBarActivity;

/**
 * Activity class displaying the settings and information screen.
 */
public class InfoActivity extends TobBarActivity {
	public static final String TAG = "InfoActivity";
	
	RelativeLayout rlVersion;
	RelativeLayout rlQuickGuide;
	RelativeLayout rlAccoundInfo;
	RelativeLayout rlPush;
	RelativeLayout rlRssi;
	RelativeLayout rlShake;
	Button btnBack;
	
	RelativeLayout mRlPassword;
	TextView mTvPassword;
	TextView mTvShake;
	TextView tvVersion;
	/**
	 * Set in onResume: true when the password from SharedManager.getMobileKeyDBHelper() is
	 * non-empty.
	 */
	boolean usePassword;

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
		
		// onCreate has already bound these views, so onResume can update them. Each visit re-reads
		// the stored values rather than caching them.
		tvVersion.setText(SharedManager.getAppVersionName());
		
		if("".equals(SharedManager.getMobileKeyDBHelper().getPassword())){
			usePassword = false;
		}else{
			usePassword = true;
		}
		
		if (usePassword){
			mTvPassword.setText(getString(R.string.on));
		}else{
			mTvPassword.setText(getString(R.string.off));
		}
		
		// Reflects whether SharedManager reports the shake service as running at the moment the
		// screen resumes.
		if (SharedManager.isShakeServiceRunning()){
			mTvShake.setText(getString(R.string.on));
		}else{
			mTvShake.setText(getString(R.string.off));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		initContentView();
		setEventAction();
	}
	
	void initContentView() {
		if (SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		}else{
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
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
		rlVersion.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, VersionActivity.class);
				startActivity(intent);
			}
		});
		
		rlQuickGuide.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the flavour's guide document through ACTION_VIEW and leaves the choice of
				// viewer to the system. startActivity throws ActivityNotFoundException if no app
				// can handle the address.
				if (SharedManager.isVirdiApp()){
					Intent i = new Intent(Intent.ACTION_VIEW); 
					Uri u = Uri.parse("http://www.guide-one.example/VCard/UserGuide.pdf"); 
					i.setData(u); 
					startActivity(i); 
				}else{
					Intent i = new Intent(Intent.ACTION_VIEW); 
					Uri u = Uri.parse("http://www.guide-two.example/NCard/Guide.pdf"); 
					i.setData(u); 
					startActivity(i); 
				}
			}
		});
		
		rlAccoundInfo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The guest account email is sent to LoginActivity instead, with a preActivity
				// extra naming this screen; any other email opens AccountInfoActivitiy.
				if ("guest@mobilekey".equals(SharedManager.getAccount().getEmail())) {
					Intent intent = new Intent(InfoActivity.this, LoginActivity.class);
					intent.putExtra("preActivity", "InfoActivity");
					startActivity(intent);
				} else {
					Intent intent = new Intent(InfoActivity.this, AccountInfoActivitiy.class);
					startActivity(intent);
				}
			}
		});
		
		mRlPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedManager.fromBackground = true;
				Intent intent = new Intent(InfoActivity.this, PasswordSettingActivity.class);
				startActivity(intent);
			}
		});
		
		rlPush.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, NotificationSettingActivity.class);
				startActivity(intent);
			}
		});
		
		rlRssi.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, DistanceSettingActivity.class);
				startActivity(intent);
			}
		});
		
		rlShake.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, ShakeAndOpenActivity.class);
				startActivity(intent);
			}
		});
		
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
