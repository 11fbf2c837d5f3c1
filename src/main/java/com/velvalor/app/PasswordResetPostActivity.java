/*
 * Lets the user set a new password for the account named by the "userno" extra, sends it to the
 * server and then returns to the login screen. Clicking OK checks that both fields are filled and
 * match, then calls requestChangePassword. That method makes a token-aware request: with no stored
 * access token it fetches one and calls itself again, and with a token it posts the change. Error
 * codes 401/501 and 502 clear or refresh the token and retry, and the inherited freshToken flag
 * keeps a token that was just fetched from being cleared and fetched again.
 */
package com.velvalor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetPostActivity extends TobBarActivity {
	EditText etPassword;
	EditText etVerifyPassword;
	Button btnOk;
	Button btnBack;
	/**
	 * Account number read from the launching intent's "userno" extra, "-1" when the key is absent,
	 * and sent unchanged with the new password.
	 */
	String userno;
	InputMethodManager imm;
	UnionDailog mUnionDailog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset_post);
		initView();
		initData();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
	}

	/**
	 * Chooses the logo by SharedManager.isVirdiApp() and binds the fields and buttons that
	 * setListener and requestChangePassword read.
	 */
	void initView(){
		if(SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);			
		}else{
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}
		etPassword = findViewById(R.id.etPassword);
		etVerifyPassword = findViewById(R.id.etVerifyPassword);
		btnOk = findViewById(R.id.btnOk);
		btnBack = findViewById(R.id.btn_back);
	}

	void initData(){
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Bundle extras = getIntent().getExtras();
		userno = extras.getString("userno", "-1");
	}

	void setListener(){
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are compared after trim(), so a field of only spaces counts as empty
				// and "ab " matches "ab". The first empty field gets focus and the keyboard is
				// forced open.
				if("".equals(etPassword.getText().toString().trim())){
					etPassword.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}else if("".equals(etVerifyPassword.getText().toString().trim())){
					etVerifyPassword.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}else if(!(etPassword.getText().toString().trim()).equals(etVerifyPassword.getText().toString().trim())){
					showDialog(getString(R.string.msg_noMatchPassword));
				}else{
					// Reached only when both trimmed values are non-empty and equal, and the
					// trimmed first field is the value sent.
					requestChangePassword();
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}


	private void requestChangePassword() {
		// The loading indicator is shown on every pass, retries included, and each callback
		// dismisses it before acting.
		showNetworkLoading();
		// An empty stored access token means one must be fetched before the change request can be
		// sent.
		if("".equals(SharedManager.getToken().getAccess_token())){
			new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					try {
						JSONObject vJsonObject = new JSONObject((String)response);
						// Other fields missing from the response are stored as empty strings; a
						// missing access_token raises JSONException.
						TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
						SharedManager.setToken(tokenVo);
						// Marks the token as just obtained, so a 401 or 501 on the retry falls to
						// the final error branch instead of clearing this token and fetching yet
						// another.
						freshToken = true;
						// Retries and dialogs are posted to the main looper so they run on the UI
						// thread, whatever thread calls the listener.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								requestChangePassword();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// A response that is not valid JSON, or that lacks access_token,
								// is reported with the error code "-1".
								showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, "-1"));
							}
						});
					}
				}

				@Override
				public void onErrorResponse(final String error) {
					dismissLoadingDailog();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, error));
						}
					});
				}

			});    		
		}else{
			new UnionServerManager().requestPasswordChange(SharedManager.getToken().getAccess_token(), userno, etPassword.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
	    			Intent intent = new Intent(PasswordResetPostActivity.this, LoginActivity.class);
	    			// CLEAR_TOP removes any activities above an existing LoginActivity in the
	    			// task, and finish() also drops this screen, so Back cannot return to the
	    			// reset form.
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(intent);
					finish(); 
				}
				
				@Override
				public void onErrorResponse(final String error) {
					dismissLoadingDailog();
					// Example: the stored token has expired, freshToken is false and the server
					// answers 401. The token is cleared and the method runs again. If that pass
					// fetches a new token and the server still answers 401, freshToken is now true
					// and the final branch shows the error.
					if (("401".equals(error) || "501".equals(error)) && !freshToken){ //token not valid
						SharedManager.clearToken();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								requestChangePassword();
							}
						});
					}else if("502".equals(error)){ //refresh
						// A 502 triggers a refresh without checking or changing freshToken, so
						// repeated 502 answers keep refreshing and retrying.
						new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
							
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								try {
									JSONObject vJsonObject = new JSONObject((String)response);
									// Unlike the fetch path, a missing access_token is stored here
									// as an empty string. If it reads back empty, the retry takes
									// the fetch-new-token path.
									TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
									SharedManager.setToken(tokenVo);
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											requestChangePassword();
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, "-1"));
										}
									});
								}
							}

							@Override
							public void onErrorResponse(final String error) {
								dismissLoadingDailog();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, error));
									}
								});
							}
						});
					}else{
						// Resetting freshToken lets a later attempt clear and retry an expired
						// token again.
						freshToken = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, error));
							}
						});
					}
				}
	    	});
		}
	}

	private void showDialog(String pMessage) {
		// Any dialog still on screen is dismissed first, so only one notice shows at a time.
		if(mUnionDailog != null && mUnionDailog.isShowing()){
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, pMessage, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUnionDailog.dismiss();
			}
		});
		// The dialog is shown only while the activity is not finishing, so none is opened for a
		// screen on its way out.
		if(!isFinishing()){
			mUnionDailog.show();
		}
	}

	/**
	 * The top-bar callbacks do nothing and no title is supplied; navigation uses the layout's own
	 * back button.
	 */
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
