/*
 * Shows whether an app password is in use and lets the user turn it on, turn it off or change it.
 * Each onResume reads the stored password from the key database, where an empty string means off.
 * It then syncs the checkbox and the enabled state and color of the change button. Checking the
 * box opens PasswordActivity with "req" set to "enroll", unchecking clears the stored password,
 * and the change button opens the same activity with "req" set to "change".
 */
package com.velvalor.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velvalor.app.util.TobBarActivity;

public class PasswordSettingActivity extends TobBarActivity {
	public static final String TAG = "PasswordSettingActivity";
	CheckBox ckbPassword;
	Button btnChangePassword;
	Button btnBack;

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
		boolean usePassword;
		// The state is re-read on every resume, so returning from PasswordActivity after enrolling
		// or clearing is reflected here.
		if("".equals(SharedManager.getMobileKeyDBHelper().getPassword())){
			usePassword = false;
		}else{
			usePassword = true;
		}
		setEventAction(usePassword);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After the first pause getIntent() returns null for this activity.
		this.setIntent(null);		
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);
		initContentView();
	}

	void initContentView(){
		if(SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);				
		}else{
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);				
		}
		ckbPassword = findViewById(R.id.ckbPassword);
		// The change-password button is the view with id btnAppdownload.
		btnChangePassword = findViewById(R.id.btnAppdownload);		
		btnBack = findViewById(R.id.btn_back);
	}

	void setEventAction(boolean usePassword){
		// On the first call the box is set before any listener is attached, so no enrollment
		// starts. On later resumes the previous listener is still attached: if enrollment left the
		// password empty, setChecked(false) runs its unchecked branch, storing "" again and
		// disabling the button.
		ckbPassword.setChecked(usePassword);
		ckbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					Intent intent = new Intent(PasswordSettingActivity.this, PasswordActivity.class);
					intent.putExtra("req", "enroll");
					startActivity(intent);
				}else{
					SharedManager.getMobileKeyDBHelper().setPassword("");
					btnChangePassword.setTextColor(Color.parseColor("#ebeaea"));
					btnChangePassword.setEnabled(false);
				}
			}
		});

		// The button is enabled and colored #505050 only when a password is stored, and greyed
		// with #ebeaea otherwise, matching the unchecked branch above.
		btnChangePassword.setEnabled(usePassword);
		if(usePassword){
			btnChangePassword.setTextColor(Color.parseColor("#505050"));
		}else{
			btnChangePassword.setTextColor(Color.parseColor("#ebeaea"));
		}

		btnChangePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PasswordSettingActivity.this, PasswordActivity.class);
				intent.putExtra("req", "change");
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

}
