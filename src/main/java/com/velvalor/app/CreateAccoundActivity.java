/*
 * Runs the sign-up screen. The create button checks the email and password fields in order. Once
 * they pass, createAccount sends them to the server together with the country and mobile of the
 * stored account. createAccount first makes sure an access token is stored; if none is, it fetches
 * one and calls itself again. On 401, 501 or 502 errors it clears or refreshes the token and
 * retries. Outcomes appear in a single notice dialog held in mUnionDailog, and both success and
 * the back button return to LoginActivity and finish this screen.
 */
package com.velvalor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity class for displaying create account screen.
 */
public class CreateAccoundActivity extends TobBarActivity {
	public static final String TAG = "CreateAccoundActivity";
	
	EditText etEmail;
	EditText etPassword;
	EditText etVerifyPassword;
	Button btnCreate;
	Button btnBack;
	InputMethodManager imm;
	/**
	 * The dialog currently shown by either showDialog overload. It is kept so click listeners can
	 * dismiss it and so a new plain notice can replace a visible one.
	 */
	private UnionDailog mUnionDailog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_accound);
		
		initView();
		initData();
		setListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
	}
	
	void initView() {
		// The logo drawable depends on which app flavour SharedManager reports; the other screens
		// make the same choice.
		if (SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		}else{
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}
		btnCreate = findViewById(R.id.btnCreate);
		btnBack = findViewById(R.id.btn_back);
		etEmail = findViewById(R.id.etEmail);
		etPassword = findViewById(R.id.etPassword);
		etVerifyPassword = findViewById(R.id.etVerifyPassword);
	}
	
	void initData() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	void setListener() {
		btnCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("".equals(etEmail.getText().toString().trim())) {
					etEmail.requestFocus();
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else if (!UnionUtil.isEmail(etEmail.getText().toString().trim())) {
					etEmail.requestFocus();
					showDialog(getString(R.string.msg_invalidEmailFormat));
				} else if ("".equals(etPassword.getText().toString().trim())) {
					etPassword.requestFocus();
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else if ("".equals(etVerifyPassword.getText().toString()
						.trim())) {
					etVerifyPassword.requestFocus();
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else if (!etPassword.getText().toString().trim()
						.equals(etVerifyPassword.getText().toString().trim())) {
					showDialog(getString(R.string.msg_noMatchPassword));
				} else {
					createAccount();
				}
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Requests an auth token if none is stored, then creates the account.
	 */
	private void createAccount() {
		// Every callback below dismisses the loading indicator before doing anything else.
		showNetworkLoading();
		// An empty access token means none is stored, either at first use or after clearToken.
		// This branch fetches one and re-enters createAccount, so the account request itself
		// always goes out from the else branch.
		if ("".equals(SharedManager.getToken().getAccess_token())) {
			new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					try {
						// access_token is read with getString, so a response without it throws
						// JSONException and ends in the "-1" error dialog; the other fields
						// default to empty strings.
						JSONObject vJsonObject = new JSONObject((String) response);
						TokenVo tokenVo = new TokenVo(
								vJsonObject.getString("access_token"),
								vJsonObject.optString("token_type", ""),
								vJsonObject.optString("refresh_token", ""),
								vJsonObject.optString("expires_in", ""));
						SharedManager.setToken(tokenVo);
						// Marks the token as just fetched, so a 401 or 501 on the following
						// request shows the error instead of looping into another token fetch.
						freshToken = true;
						// Retries and dialogs are posted to the main looper so they run on the UI
						// thread, whichever thread delivers the callback; createAccount also reads
						// the EditText fields.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								createAccount();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(UnionServerErrorData
										.getServerErrorCode(CreateAccoundActivity.this,
												"-1"));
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
							showDialog(UnionServerErrorData.getServerErrorCode(
									CreateAccoundActivity.this, error));
						}
					});
				}
			});
		} else {
			// Email and password are the trimmed field values, while country and mobile come from
			// the account object SharedManager already holds.
			new UnionServerManager().requestCreateAccount(
					SharedManager.getToken().getAccess_token(),
					etEmail.getText().toString().trim(),
					etPassword.getText().toString().trim(),
					SharedManager.getAccount().getCountry(),
					SharedManager.getAccount().getMobile(),
					new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(Object response) {
							dismissLoadingDailog();
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											// The success dialog uses the listener overload, so
											// its button both dismisses the dialog and moves to
											// LoginActivity. CLEAR_TOP removes any activities
											// above an existing LoginActivity in the task.
											showDialog(
													getResources()
															.getString(
																	R.string.msg_userRegistrationSuccess),
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															mUnionDailog
																	.dismiss();
															Intent intent = new Intent(
																	CreateAccoundActivity.this,
																	LoginActivity.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
															finish();
														}
													});
										}
									});
						}

						@Override
						public void onErrorResponse(String error) {
							dismissLoadingDailog();
							// For 401 or 501 the stored token is cleared. The retry then takes the
							// empty-token branch above and requests a new token before sending
							// again, unless that token was just fetched: then the error is shown.
							if (("401".equals(error) || "501".equals(error)) && !freshToken) {
								SharedManager.clearToken();
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												createAccount();
											}
										});

							} else if ("502".equals(error)) {
								// A 502 asks for a refreshed token instead of a new one. Every
								// field of the refresh response is optional, so a missing
								// access_token stores an empty one, and the retry then goes
								// through the token-fetch branch.
								new UnionServerManager()
										.getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
											@Override
											public void onResponse(
													Object response) {
												dismissLoadingDailog();
												try {
													JSONObject vJsonObject = new JSONObject(
															(String) response);
													TokenVo tokenVo = new TokenVo(
															vJsonObject
																	.optString(
																			"access_token",
																			""),
															vJsonObject
																	.optString(
																			"token_type",
																			""),
															vJsonObject
																	.optString(
																			"refresh_token",
																			""),
															vJsonObject
																	.optString(
																			"expires_in",
																			""));
													SharedManager
															.setToken(tokenVo);
													new Handler(
															Looper.getMainLooper())
															.post(new Runnable() {
																@Override
																public void run() {
																	createAccount();
																}
															});
												} catch (JSONException e) {
													e.printStackTrace();
													new Handler(
															Looper.getMainLooper())
															.post(new Runnable() {
																@Override
																public void run() {
																	showDialog(UnionServerErrorData
																			.getServerErrorCode(
																					CreateAccoundActivity.this,
																					"-1"));
																}
															});
												}
											}

											@Override
											public void onErrorResponse(
													final String error) {
												dismissLoadingDailog();
												new Handler(
														Looper.getMainLooper())
														.post(new Runnable() {
															@Override
															public void run() {
																showDialog(UnionServerErrorData
																		.getServerErrorCode(
																				CreateAccoundActivity.this,
																				error));
															}
														});
											}
										});
							} else {
								// Any other error ends the attempt. Resetting freshToken lets a
								// later 401 or 501 trigger a token refresh again.
								freshToken = false;
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												showDialog(UnionServerErrorData
														.getServerErrorCode(
																CreateAccoundActivity.this,
																error));
											}
										});
							}
						}
					});
		}
	}
	
	/**
	 * Any visible notice is dismissed and dropped first, so at most one notice from this overload
	 * is on screen; its button only dismisses it.
	 */
	private void showDialog(String pMessage) {
		if (mUnionDailog != null && mUnionDailog.isShowing()) {
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, pMessage,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mUnionDailog.dismiss();
					}
				});
		// Skipped when the activity is finishing, since showing a dialog window for a finishing
		// activity can fail.
		if (!isFinishing()) {
			mUnionDailog.show();
		}
	}
	
	/**
	 * Leaves dismissal to the caller's listener, which must call mUnionDailog.dismiss itself, as
	 * the success listener does.
	 */
	private void showDialog(String pMessage, OnClickListener onClickListener) {
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, pMessage,onClickListener);
		if (!isFinishing()) {
			mUnionDailog.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to LoginActivity with CLEAR_TOP and finishes, rather than returning to
		// whatever screen was below.
		Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public CharSequence getTopbarTitle() {
		// TopbarTitle(null  = no show)
		return null;
	}

	@Override
	protected void onTopBarLeftClick(View view) {}

	@Override
	protected void onTopBarRightClick(View view) {}
}
