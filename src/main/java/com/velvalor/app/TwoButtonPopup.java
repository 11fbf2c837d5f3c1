/*
 * Shows a two-choice popup over a transparent window and reports the choice to the activity that
 * started it through the result code. onCreate inflates the layout, finds the buttons, then
 * attaches listeners; the lookups must come first because the listeners use those fields.
 */
package com.velvalor.app;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class TwoButtonPopup extends Activity {

	Button btn_close, btn_findemail, btn_resetpassword;
	public static final int RESULT_CLOSE = 0;
	public static final int RESULT_FIND_EMAIL = 1;
	/**
	 * A caller reading this activity's result can tell these three codes apart; RESULT_CLOSE is 0,
	 * the same value as Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_RESET_PASSWORD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_button_popup);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.initView();
		this.initData();
		this.setListener();
	}

	void initView() {
		btn_close = findViewById(R.id.btn_close);
		btn_findemail = findViewById(R.id.btn_findemail); 
		btn_resetpassword = findViewById(R.id.btn_resetpassword);
	}

	void initData() {
	}

	void setListener() {
		btn_close.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Closing goes through onBackPressed, so it yields RESULT_CLOSE just like the back
				// key.
				onBackPressed();	
			}
		});
		btn_findemail.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				setResult(RESULT_FIND_EMAIL);
				finish();		
			}
		});
		btn_resetpassword.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				setResult(RESULT_RESET_PASSWORD);
				finish();		
			}
		});
	}	
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CLOSE);
		finish();
		super.onBackPressed();
	}
}
