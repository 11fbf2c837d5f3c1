/*
 * Shows a four-digit keypad for the app password, in a mode chosen by the "req" extra: "enroll"
 * and "change" ask for the digits twice and store them when both entries match, "verify" compares
 * them with the stored password, and any other value gets the verify screen without a Cancel
 * button. Digit views call onClick, which appends each view's tag, redraws the four dots through
 * refresh and acts once four digits are in. The static mPasswordActivity and isEnroll are shared
 * across instances, so onResume can swap an enroll or change screen for a verify screen once a
 * password exists. exit sets ManagerApplication.exit only in verify mode, while a correct verify
 * finishes without it.
 */
package com.velvalor.app.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.Trace;

public class PasswordActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "PasswordActivity";
	/**
	 * Set to the instance that last passed onResume; exit and a correct verify clear it.
	 */
	public static PasswordActivity mPasswordActivity;
	/**
	 * Set by initContentView in enroll and change modes and reset in onDestroy.
	 */
	public static boolean isEnroll = false;

	String req;
	/**
	 * Holds the first entry of enroll and change while isSecond is true.
	 */
	String firstInput;
	String inputPassword = "";
	boolean isSecond = false;

	TextView tvTitle;
	TextView tvMsg;
	ImageView ivPassword1;
	ImageView ivPassword2;
	ImageView ivPassword3;
	ImageView ivPassword4;
	Button btnCancel;
	Button btnBackspace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		// The launching intent must carry extras; req is read once here and fixes the mode for
		// this instance.
		req = getIntent().getExtras().getString("req");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 已設定密碼 且 是申請畫面 直接啟動輸入密碼畫面
		if (mPasswordActivity != null && isEnroll
				&& ManagerApplication.getMobileKeyDBHelper().getPassword().length() != 0) {
			Intent it = new Intent(PasswordActivity.this, PasswordActivity.class);
			it.putExtra("req", "verify");
			startActivity(it);
			mPasswordActivity.finish();
			mPasswordActivity = null;
		} else {
			mPasswordActivity = this;
			initContentView();
			setEventAction();
		}
	}

	@Override
	protected void onDestroy() {
		isEnroll = false;
		super.onDestroy();
	}

	void initContentView() {
		tvTitle = findViewById(R.id.tvTitle);
		tvMsg = findViewById(R.id.tvMsg);
		ivPassword1 = findViewById(R.id.ivPassword1);
		ivPassword2 = findViewById(R.id.ivPassword2);
		ivPassword3 = findViewById(R.id.ivPassword3);
		ivPassword4 = findViewById(R.id.ivPassword4);
		ivPassword1.setSelected(false);
		ivPassword2.setSelected(false);
		ivPassword3.setSelected(false);
		ivPassword4.setSelected(false);
		btnCancel = findViewById(R.id.btnCancel);
		btnBackspace = findViewById(R.id.btnBackspace);

		if ("enroll".equals(req)) {
			isEnroll = true;
			tvTitle.setText(getString(R.string.enterPassword));
			if (ManagerApplication.isVirdiApp())
				tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
			else
				tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
		} else if ("change".equals(req)) {
			isEnroll = true;
			tvTitle.setText(getString(R.string.enterNewPassword));
			if (ManagerApplication.isVirdiApp())
				tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_v));
			else
				tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_n));
		} else {
			tvTitle.setText(getString(R.string.enterPassword));
			if (ManagerApplication.isVirdiApp())
				tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
			else
				tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
			// The Cancel button is hidden in verify mode, leaving the back key as the only way out
			// through exit.
			btnCancel.setVisibility(View.GONE);
		}
		// A resume between the two entries keeps asking for the confirmation.
		if (isSecond) {
			tvTitle.setText(getString("change".equals(req) ? R.string.reEnterNewPassword : R.string.reEnterPassword));
			tvMsg.setText(getString(R.string.msg_enterPasswordOnceMore));
		}
		refresh();
	}

	void setEventAction() {
		btnBackspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputPassword.length() != 0) {
					inputPassword = inputPassword.substring(0, inputPassword.length() - 1);
					refresh();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		inputPassword += v.getTag();
		refresh();
		// Four characters end an entry; any other length only redraws the dots.
		if (inputPassword.length() == 4) {
			if ("enroll".equals(req)) {
				if (isSecond) {
					if (firstInput.equals(inputPassword)) {
						ManagerApplication.getMobileKeyDBHelper().setPassword(inputPassword);
						ManagerApplication.isCheckPassword = true;
						exit();
					} else {
						tvMsg.setText(getString(R.string.msg_passwordsNotMatch));
						// The mismatch message stays up for 500 ms before the screen drops back to
						// the first entry, and both inputs are cleared.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								firstInput = "";
								inputPassword = "";
								isSecond = false;
								tvTitle.setText(getString(R.string.enterPassword));
								if (ManagerApplication.isVirdiApp())
									tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
								else
									tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
								refresh();
							}
						}, 500L);
					}
				} else {
					// The first entry is kept and the input cleared, so the second pass starts
					// from empty dots.
					firstInput = inputPassword;
					inputPassword = "";
					refresh();
					tvTitle.setText(getString(R.string.reEnterPassword));
					tvMsg.setText(getString(R.string.msg_enterPasswordOnceMore));
					isSecond = true;
				}
			} else if ("verify".equals(req)) {
				if (ManagerApplication.getMobileKeyDBHelper().getPassword().equals(inputPassword)) {
					// A correct verify finishes directly rather than through exit, so
					// ManagerApplication.exit is left unchanged.
					ManagerApplication.isCheckPassword = true;
					mPasswordActivity = null;
					finish();
				} else {
					tvMsg.setText(getString(R.string.msg_passwordsNotMatch));
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							firstInput = "";
							inputPassword = "";
							isSecond = false;
							tvTitle.setText(getString(R.string.enterPassword));
							if (ManagerApplication.isVirdiApp())
								tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
							else
								tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
							refresh();
						}
					}, 500L);
				}
			} else if ("change".equals(req)) {
				if (isSecond) {
					if (firstInput.equals(inputPassword)) {
						ManagerApplication.getMobileKeyDBHelper().setPassword(inputPassword);
						ManagerApplication.isCheckPassword = true;
						exit();
					} else {
						tvMsg.setText(getString(R.string.msg_passwordsNotMatch));
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								firstInput = "";
								inputPassword = "";
								isSecond = false;
								tvTitle.setText(getString(R.string.enterNewPassword));
								if (ManagerApplication.isVirdiApp())
									tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_v));
								else
									tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_n));
								refresh();
							}
						}, 500L);
					}
				} else {
					firstInput = inputPassword;
					inputPassword = "";
					refresh();
					tvTitle.setText(getString(R.string.reEnterNewPassword));
					tvMsg.setText(getString(R.string.msg_enterPasswordOnceMore));
					isSecond = true;
				}
			}
		} else {
			refresh();
		}
	}

	void refresh() {
		// Lengths above four match no case and leave the dots as they were.
		switch (inputPassword.length()) {
			case 0: {
				ivPassword1.setSelected(false);
				ivPassword2.setSelected(false);
				ivPassword3.setSelected(false);
				ivPassword4.setSelected(false);
				break;
			}
			case 1: {
				ivPassword1.setSelected(true);
				ivPassword2.setSelected(false);
				ivPassword3.setSelected(false);
				ivPassword4.setSelected(false);
				break;
			}
			case 2: {
				ivPassword1.setSelected(true);
				ivPassword2.setSelected(true);
				ivPassword3.setSelected(false);
				ivPassword4.setSelected(false);
				break;
			}
			case 3: {
				ivPassword1.setSelected(true);
				ivPassword2.setSelected(true);
				ivPassword3.setSelected(true);
				ivPassword4.setSelected(false);
				break;
			}
			case 4: {
				ivPassword1.setSelected(true);
				ivPassword2.setSelected(true);
				ivPassword3.setSelected(true);
				ivPassword4.setSelected(true);
				break;
			}
		}
	}

	void exit() {
		mPasswordActivity = null;
		if ("verify".equals(req)) {
			// Only verify mode sets this application-wide flag when the screen closes by Cancel or
			// Back.
			ManagerApplication.exit = true;
		} else if ("enroll".equals(req)) {
		} else if ("change".equals(req)) {
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// exit runs before super so that the flags are set before the activity finishes.
		exit();
		super.onBackPressed();
	}
}
