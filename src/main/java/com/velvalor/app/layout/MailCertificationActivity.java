/*
 * Runs the step where a user types the code sent by email, and the "preActivity" extra picks one
 * of two flows. In the password-reset flow a confirmed code opens PasswordResetPostActivity with
 * the returned "userno". In the account-creation flow it leads to createAccount and then
 * LoginActivity. Each server call follows the same token rules: an empty access token is fetched
 * first; a 401 or 501 clears the token and retries once, guarded by freshToken; a 502 refreshes
 * the token and retries. Dialogs are posted to the main looper, and the loading dialog is
 * dismissed at the start of each callback.
 */
package com.velvalor.app.layout;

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
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;
import com.velvalor.app.web.UnionServerManager.UnionServerManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MailCertificationActivity extends TobBarActivity {

	/**
	 * Bound in initView; listeners on them are attached in setListener, so initView must run
	 * first.
	 */
	Button btnRequestEmailCertification, btnBack;
	EditText etCertificationNumber;
	/**
	 * Copied from the launching Intent's extras in initData and kept for the life of the screen;
	 * email and password are resent unchanged on every retry.
	 */
	String preActivity, email, password;
	TextView tvMsg;
	InputMethodManager imm;

	/**
	 * Holds the single notice dialog; showDialog replaces it so that only one is open at a time.
	 */
	private UnionDailog mUnionDailog;

	/**
	 * The order matters: initData writes into tvMsg and setListener uses the buttons, so both need
	 * the views that initView looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_certification);
		initView();
		initData();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
	}

	@Override
	protected void onTopBarLeftClick(View v) {

	}

	@Override
	protected void onTopBarRightClick(View v) {

	}

	@Override
	public CharSequence getTopbarTitle() {
		return null;
	}

	/**
	 * Each id must exist in activity_mail_certification, or the field stays null and later use
	 * fails.
	 */
	void initView() {
		btnRequestEmailCertification = findViewById(R.id.btnRequestEmailCertification);
		btnBack = findViewById(R.id.btn_back);
		etCertificationNumber = findViewById(R.id.etCertificationNumber);
		tvMsg = findViewById(R.id.tvMsg);
	}

	/**
	 * getExtras() is dereferenced directly, so the launching Intent must carry extras; each
	 * missing key becomes "".
	 */
	void initData() {
		preActivity = getIntent().getExtras().getString("preActivity", "");
		email = getIntent().getExtras().getString("email", "");
		password = getIntent().getExtras().getString("password", "");
		// If preActivity matches neither tag, tvMsg keeps its layout text and
		// requestEmailCertification later does nothing.
		if (PasswordResetPreActivity.TAG.equals(preActivity)) {
			tvMsg.setText(getResources().getString(R.string.msg_emailCertification));
		} else if (CreateAccoundActivity.TAG.equals(preActivity)) {
			tvMsg.setText(getResources().getString(R.string.msg_emailCertification2));
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	void setListener() {
		btnRequestEmailCertification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input that is empty or whitespace-only sends nothing; the field gets focus and
				// the soft keyboard is forced open so the user can type the code.
				if ("".equals(etCertificationNumber.getText().toString().trim())) {
					etCertificationNumber.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else {
					requestEmailCertification();
				}
			}
		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same effect as the system back key; onTopBarLeftClick is left empty, so this
				// button is the screen's own way back.
				onBackPressed();
			}
		});
	}

	/**
	 * Picks the server call from preActivity. The code is read from the field and trimmed again on
	 * each retry, so a retry sends what the field holds at that moment.
	 */
	private void requestEmailCertification() {
		// With any other preActivity value, including "", no loading dialog is shown and no
		// request is made.
		if (PasswordResetPreActivity.TAG.equals(preActivity)) {
			showNetworkLoading();
			// An exact empty access token means the app holds no token yet. It fetches one first,
			// and the posted retry then takes the else branch with the new token. A reply without
			// an access_token is shown as error "-1".
			if ("".equals(ManagerApplication.getToken().getAccess_token())) {
				new UnionServerManager().getAuthToken(new UnionServerManagerListener() {
					@Override
					public void onResponse(Object response) {
						dismissLoadingDailog();
						try {
							JSONObject json = new JSONObject((String) response);
							TokenVo mTokenVo = new TokenVo(json.getString("access_token"), json.optString("token_type", ""), json.optString("refresh_token", ""), json.optString("expires_in", ""));
							ManagerApplication.setToken(mTokenVo);
							// Marks the token as just issued, so a 401 or 501 on the next call
							// shows an error instead of clearing and fetching again.
							freshToken = true;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									requestEmailCertification();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
								}
							});
						}

					}

					@Override
					public void onErrorResponse(final String error_code) {
						dismissLoadingDailog();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
							}
						});
					}
				});
			} else {
				new UnionServerManager().requestPasswordChangeCertification(ManagerApplication.getToken().getAccess_token(), email, etCertificationNumber.getText().toString().trim(),
						new UnionServerManagerListener() {
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								try {
									JSONObject json = new JSONObject((String) response);
									// A missing "authsuccess" counts as "N"; any value other than
									// "Y", a reply that is not JSON, or a non-String response goes
									// to the catch and shows the failure message.
									if ("Y".equals(json.optString("authsuccess", "N"))) {
										String userno = json.optString("userno", "");
										Intent intent = new Intent(MailCertificationActivity.this, PasswordResetPostActivity.class);
										// CLEAR_TOP, together with finish(), removes this screen
										// so that going back from the reset screen does not return
										// to code entry.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("userno", userno);
										startActivity(intent);
										finish();
									} else {
										throw new Exception();
									}
								} catch (Exception e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
										}
									});
								}
							}

							@Override
							public void onErrorResponse(final String error_code) {
								dismissLoadingDailog();
								// Worked trace: the first 401 arrives with freshToken false, so
								// the token is cleared and the retry takes the empty-token branch.
								// That branch fetches a new token and sets freshToken true. If the
								// retry also returns 401, this test fails and the else branch
								// shows the error and resets the flag. So one failure chain clears
								// and fetches the token at most once.
								if (("401".equals(error_code) || "501".equals(error_code)) && !freshToken) {
									ManagerApplication.clearToken();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											requestEmailCertification();
										}
									});
								} else if ("502".equals(error_code)) {
									// A 502 is answered with a token refresh and a retry.
									// freshToken is not changed here, so the 401/501 rule still
									// applies to the retried call.
									new UnionServerManager().getRefreshToken(new UnionServerManagerListener() {
										@Override
										public void onResponse(Object response) {
											dismissLoadingDailog();
											try {
												JSONObject json = new JSONObject((String) response);
												// Unlike the auth-token reply, a missing
												// access_token here is stored as "". The retry then
												// takes the empty-token branch and fetches a new
												// auth token rather than showing "-1".
												TokenVo mTokenVo = new TokenVo(json.optString("access_token", ""), json.optString("token_type", ""), json.optString("refresh_token", ""),
														json.optString("expires_in", ""));
												ManagerApplication.setToken(mTokenVo);
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														requestEmailCertification();
													}
												});
											} catch (JSONException e) {
												e.printStackTrace();
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
													}
												});
											}
										}

										@Override
										public void onErrorResponse(final String error_code) {
											dismissLoadingDailog();
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												public void run() {
													showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
												}
											});
										}
									});
								} else {
									// Resets the guard after a final error, so the user's next tap
									// may again clear and fetch the token once on a 401 or 501.
									freshToken = false;
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
										}
									});
								}
							}
						});
			}
		} else if (CreateAccoundActivity.TAG.equals(preActivity)) {
			// The account-creation flow uses the same token and retry rules as the password-reset
			// flow above, but calls requestCreateAccountEmailCertification.
			showNetworkLoading();
			if ("".equals(ManagerApplication.getToken().getAccess_token())) {
				new UnionServerManager().getAuthToken(new UnionServerManagerListener() {
					@Override
					public void onResponse(Object response) {
						dismissLoadingDailog();
						try {
							JSONObject json = new JSONObject((String) response);
							TokenVo mTokenVo = new TokenVo(json.getString("access_token"), json.optString("token_type", ""), json.optString("refresh_token", ""), json.optString("expires_in", ""));
							ManagerApplication.setToken(mTokenVo);
							freshToken = true;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									requestEmailCertification();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
								}
							});
						}

					}

					@Override
					public void onErrorResponse(final String error_code) {
						dismissLoadingDailog();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
							}
						});
					}
				});
			} else {
				new UnionServerManager().requestCreateAccountEmailCertification(ManagerApplication.getToken().getAccess_token(), email, etCertificationNumber.getText().toString().trim(),
						new UnionServerManagerListener() {
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								try {
									JSONObject json = new JSONObject((String) response);
									if ("Y".equals(json.optString("authsuccess", "N"))) {
										// Only a confirmed code leads on to account creation;
										// createAccount is posted to run on the main looper, where
										// it opens its own loading dialog.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												createAccount();
											}
										});
									} else {
										throw new Exception();
									}
								} catch (Exception e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
										}
									});
								}
							}

							@Override
							public void onErrorResponse(final String error_code) {
								dismissLoadingDailog();
								if (("401".equals(error_code) || "501".equals(error_code)) && !freshToken) {
									ManagerApplication.clearToken();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											requestEmailCertification();
										}
									});
								} else if ("502".equals(error_code)) {
									new UnionServerManager().getRefreshToken(new UnionServerManagerListener() {
										@Override
										public void onResponse(Object response) {
											dismissLoadingDailog();
											try {
												JSONObject json = new JSONObject((String) response);
												TokenVo mTokenVo = new TokenVo(json.optString("access_token", ""), json.optString("token_type", ""), json.optString("refresh_token", ""),
														json.optString("expires_in", ""));
												ManagerApplication.setToken(mTokenVo);
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														requestEmailCertification();
													}
												});
											} catch (JSONException e) {
												e.printStackTrace();
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
													}
												});
											}
										}

										@Override
										public void onErrorResponse(final String error_code) {
											dismissLoadingDailog();
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												public void run() {
													showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
												}
											});
										}
									});
								} else {
									freshToken = false;
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
										}
									});
								}
							}
						});
			}
		}
	}

	/**
	 * Registers the account with the email and password from the Intent and the country and mobile
	 * held by ManagerApplication.getAccount(). Its token handling works like
	 * requestEmailCertification, but each retry re-enters createAccount.
	 */
	private void createAccount() {
		showNetworkLoading();
		if ("".equals(ManagerApplication.getToken().getAccess_token())) {
			new UnionServerManager().getAuthToken(new UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					try {
						JSONObject json = new JSONObject((String) response);
						TokenVo mTokenVo = new TokenVo(json.getString("access_token"), json.optString("token_type", ""), json.optString("refresh_token", ""), json.optString("expires_in", ""));
						ManagerApplication.setToken(mTokenVo);
						// Set as in the certification flow, so that a 401 or 501 straight after
						// this fetch ends in an error dialog rather than another fetch.
						freshToken = true;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								createAccount();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
							}
						});
					}

				}

				@Override
				public void onErrorResponse(final String error_code) {
					dismissLoadingDailog();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
						}
					});
				}
			});
		} else {
			// ManagerApplication.getAccount() is dereferenced for both country and mobile, so an
			// account object must already be set when this runs.
			new UnionServerManager().requestCreateAccount(ManagerApplication.getToken().getAccess_token(), email, password, ManagerApplication.getAccount().getCountry(), ManagerApplication.getAccount()
					.getMobile(), new UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					// Any success reply counts as created; the body is not read. Login is brought
					// to the top and this screen is finished.
					Intent intent = new Intent(MailCertificationActivity.this, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}

				@Override
				public void onErrorResponse(final String error_code) {
					dismissLoadingDailog();
					// This uses the same one-time guard as the certification calls. With
					// freshToken true after an earlier fetch, a 401 here goes to the error branch
					// instead.
					if (("401".equals(error_code) || "501".equals(error_code)) && !freshToken) {
						ManagerApplication.clearToken();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								createAccount();
							}
						});
					} else if ("502".equals(error_code)) {
						new UnionServerManager().getRefreshToken(new UnionServerManagerListener() {
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								try {
									JSONObject json = new JSONObject((String) response);
									// A missing access_token is stored as "", so the retried
									// createAccount fetches a new auth token first.
									TokenVo mTokenVo = new TokenVo(json.optString("access_token", ""), json.optString("token_type", ""), json.optString("refresh_token", ""), json.optString("expires_in", ""));
									ManagerApplication.setToken(mTokenVo);
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											createAccount();
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
										}
									});
								}
							}

							@Override
							public void onErrorResponse(final String error_code) {
								dismissLoadingDailog();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
									}
								});
							}
						});
					} else {
						// Clearing the flag lets the next user action try one token reset again.
						freshToken = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error_code));
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Used for every server and parse error in this screen, including code "-1" for an unreadable
	 * token reply.
	 */
	private void showDialog(String msg) {
		// Dismisses and drops a dialog that is still showing before the new one is built, so
		// dialogs do not stack when several errors arrive.
		if (mUnionDailog != null && mUnionDailog.isShowing()) {
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}
		// The button closes whatever mUnionDailog refers to when it is tapped, and that is this
		// dialog unless a later call has replaced it.
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(MailCertificationActivity.this, msg, new OnClickListener() {
			public void onClick(View v) {
				mUnionDailog.dismiss();
			}
		});
		// A callback may arrive after finish() has begun; showing a dialog then could fail because
		// the window is going away, so the dialog is built but not shown.
		if (!isFinishing())
			mUnionDailog.show();
	}

}
