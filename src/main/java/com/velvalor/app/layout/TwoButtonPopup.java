/*
 * Shows a popup over a transparent window and returns to the activity that started it which of its
 * three buttons was pressed. The close button and the back key both give RESULT_CLOSE, find email
 * gives RESULT_FIND_EMAIL, and reset password gives RESULT_RESET_PASSWORD, each followed by
 * finish.
 */
package com.velvalor.app.layout;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvalor.app.R;
import com.velvalor.app.util.Trace;

public class TwoButtonPopup extends Activity
{

 	Button btn_close;
 	Button btn_findemail;
 	Button btn_resetpassword;

 	/**
 	 * RESULT_CLOSE is 0, the same value as Activity.RESULT_CANCELED, so a caller sees a close and
 	 * a plain cancel alike.
 	 */
 	public static final int RESULT_CLOSE = 0;
 	public static final int RESULT_FIND_EMAIL = 1;
 	public static final int RESULT_RESET_PASSWORD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_two_button_popup);
		// The transparent window background lets the calling screen show around the popup layout.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		initView();
		initData();
		setListener();
	}

	void initView(){
		btn_close = findViewById(R.id.btn_close);
		btn_findemail = findViewById(R.id.btn_findemail);
		btn_resetpassword = findViewById(R.id.btn_resetpassword);
	}

	void initData(){}

	void setListener(){
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TwoButtonPopup.this.onBackPressed();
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
		// The result is set before finishing, so it is the one delivered to the caller.
		setResult(RESULT_CLOSE);
		finish();
		super.onBackPressed();
	}
}
