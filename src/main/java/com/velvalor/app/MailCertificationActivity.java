/*
 * Verifies an emailed certification code, then either opens the password reset screen or creates
 * the account, depending on which screen launched this one. onCreate binds the views, reads the
 * launching screen's name, email and password from the intent extras, and wires the buttons. The
 * confirm button calls requestEmailCertification, which makes sure an access token exists, sends
 * the code, and on a create-account success chains into createAccount. Both network methods fetch
 * a token when none is stored, retry themselves after a 401/501 rejection or a 502 refresh, and
 * report other failures through showDialog on the main thread. The shared freshToken flag is set
 * once a new token is fetched and cleared on other errors, so a rejected new token is retried at
 * most once.
 */
package com.velvalor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MailCertificationActivity extends TobBarActivity {
	
	Button btnRequestEmailCertification, btnBack;
	EditText etCertificationNumber;
	TextView tvMsg;
	
	/**
	 * Name of the launching screen. Only "PasswordResetPreActivity" and "CreateAccoundActivity"
	 * lead to a request; any other value makes the confirm button do nothing beyond its
	 * empty-field check.
	 */
	String preActivity;
	/**
	 * Read from the intent extras, defaulting to an empty string. Email is sent with the code, and
	 * createAccount sends email and password together.
	 */
	String email;
	String password;
	
	InputMethodManager imm;
	
	/**
	 * The single notice dialog this screen keeps; showDialog closes a showing one before building
	 * the next, so a new message replaces the previous one.
	 */
	private UnionDailog mUnionDailog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_certification);
		
		// initView must run before initData, because initData writes into tvMsg.
		initView();
		initData();
		setListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to the foreground, not only on the first start.
		certi(this);
	}
	
	void initView() {
		btnRequestEmailCertification = findViewById(R.id.btnRequestEmailCertification);
		btnBack = findViewById(R.id.btn_back);
		etCertificationNumber = findViewById(R.id.etCertificationNumber);
		tvMsg = findViewById(R.id.tvMsg);
	}
	
	void initData() {
		// getString with a default returns "" for a missing key, so the comparisons below never
		// see a null value.
		preActivity = getIntent().getExtras().getString("preActivity", "");
		email = getIntent().getExtras().getString("email", "");
		password = getIntent().getExtras().getString("password", "");
		
		// The prompt text depends on the launching screen; any other value leaves the layout's own
		// text in place.
		if ("PasswordResetPreActivity".equals(preActivity)) {
			tvMsg.setText(getResources().getString(R.string.msg_emailCertification));
		} else if ("CreateAccoundActivity".equals(preActivity)) {
			tvMsg.setText(getResources().getString(R.string.msg_emailCertification2));
		}
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	void setListener() {
		btnRequestEmailCertification.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The input is trimmed, so a code of only spaces counts as empty and no request is
				// sent.
				if ("".equals(etCertificationNumber.getText().toString().trim())) {
					etCertificationNumber.requestFocus();
					
					// After focusing the empty field, the soft keyboard is toggled so the user can
					// type the code.
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
					
				} else {
					
					requestEmailCertification();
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
	
	/**
	 * Sends the typed code for the flow named by preActivity. When no token is stored, it fetches
	 * one and calls itself again rather than sending, so a single tap can take several server
	 * calls before the code goes out. Success leads to PasswordResetPostActivity or to
	 * createAccount.
	 */
	private void requestEmailCertification() {
		
		if ("PasswordResetPreActivity".equals(preActivity)) {
			
			// The loading indicator is shown before either branch, and each callback below
			// dismisses it before acting.
			showNetworkLoading();
			
			// An empty access token is treated as no token, so one is fetched first and the
			// request is re-run afterwards.
			if ("".equals(SharedManager.getToken().getAccess_token())) {
				new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
					
					@Override
					public void onResponse(Object response) {
						dismissLoadingDailog();
						
						try {
							JSONObject vJsonObject = new JSONObject((String) response);
							// Other missing fields are stored as empty strings. A reply without an
							// access_token fails the parse and is reported as "-1".
							TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token")
									, vJsonObject.optString("token_type", "")
									, vJsonObject.optString("refresh_token", "")
									, vJsonObject.optString("expires_in", ""));
							// The token is stored before the flag is set and before the retry is
							// posted, so the re-run finds a non-empty token and sends the code
							// instead of fetching again.
							SharedManager.setToken(tokenVo);
							freshToken = true;
							// The retry is posted to the main looper so that the re-run, which
							// shows the loading indicator and reads the input field, happens on
							// the main thread whichever thread delivered this callback.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
								requestEmailCertification();
								}
							});
							
						} catch (JSONException e) {
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									// "-1" is the code passed to UnionServerErrorData for every
									// unreadable token reply in this file.
									showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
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
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
							}
						});
					}
				});
			} else {
				
				// Sends the stored token, the email from the extras and the trimmed code.
				new UnionServerManager().requestPasswordChangeCertification(SharedManager.getToken().getAccess_token(), email, etCertificationNumber.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
					
					@Override
					public void onResponse(Object response) {
						dismissLoadingDailog();
						
						try {
							JSONObject result = new JSONObject((String) response);

							// A missing authsuccess defaults to "N", so only an explicit "Y"
							// counts as success.
							if ("Y".equals(result.optString("authsuccess", "N"))) {
								String userno = result.optString("userno", "");
								
								Intent intent = new Intent(MailCertificationActivity.this, PasswordResetPostActivity.class);
								// CLEAR_TOP together with finish() removes this screen from the
								// back stack, so Back from the reset screen does not return here.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("userno", userno);
								startActivity(intent);
								finish();
							} else {
								// Throwing routes a non-"Y" answer into the same catch as an
								// unreadable body, so both show msg_mobileCertificationFail.
								throw new Exception();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
								}
							});
						}
					}
					
					@Override
					public void onErrorResponse(final String error) {
						dismissLoadingDailog();
						
						// Token rejected: drop it and retry, which fetches a new one
						if (("401".equals(error) || "501".equals(error)) && !freshToken) {
							SharedManager.clearToken();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									requestEmailCertification();
								}
							});
						// Token expired: refresh it and retry
						} else if ("502".equals(error)) {
							new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
								
								@Override
								public void onResponse(Object response) {
									dismissLoadingDailog();
									
									try {
										JSONObject vJsonObject = new JSONObject((String) response);
										TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", "")
												, vJsonObject.optString("token_type", "")
												, vJsonObject.optString("refresh_token", "")
												, vJsonObject.optString("expires_in", ""));
										SharedManager.setToken(tokenVo);
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											
											@Override
											public void run() {
												requestEmailCertification();
											}
										});
										
									} catch (JSONException e) {
										e.printStackTrace();
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											
											@Override
											public void run() {
												showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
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
											showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
										}
									});
								}
							});
						} else {
							// Clearing the flag lets a later request again retry once on 401/501.
							freshToken = false;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
								}
							});
						}
					}
				});
			}
		} else if ("CreateAccoundActivity".equals(preActivity)) {
			
			// Same token handling as the password branch, with account-creation verification as
			// the request.
			showNetworkLoading();
			
			if ("".equals(SharedManager.getToken().getAccess_token())) {
				new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
					
					@Override
					public void onResponse(Object response) {
						dismissLoadingDailog();
						
						try {
							JSONObject vJsonObject = new JSONObject((String) response);
							TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token")
									, vJsonObject.optString("token_type", "")
									, vJsonObject.optString("refresh_token", "")
									, vJsonObject.optString("expires_in", ""));
							SharedManager.setToken(tokenVo);
							freshToken = true;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									requestEmailCertification();
								}
							});
							
						} catch (JSONException e) {
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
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
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
							}
						});
					}
				});
			} else {
				
				new UnionServerManager().requestCreateAccountEmailCertification(SharedManager.getToken().getAccess_token(), email, etCertificationNumber.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
					
					@Override
					public void onResponse(Object response) {
						dismissLoadingDailog();
						
						try {
							JSONObject result = new JSONObject((String) response);
							
							if ("Y".equals(result.optString("authsuccess", "N"))) {
								// Success does not open a screen here. createAccount is posted and
								// shows its own loading indicator for the registration call.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									
									@Override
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
								
								@Override
								public void run() {
									showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
								}
							});
						}
					}
					
					@Override
					public void onErrorResponse(final String error) {
						dismissLoadingDailog();
						
						// Token rejected: drop it and retry, which fetches a new one
						if (("401".equals(error) || "501".equals(error)) && !freshToken) {
							SharedManager.clearToken();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									requestEmailCertification();
								}
							});
						// Token expired: refresh it and retry
						} else if ("502".equals(error)) {
							new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
								
								@Override
								public void onResponse(Object response) {
									dismissLoadingDailog();
									
									try {
										JSONObject vJsonObject = new JSONObject((String) response);
										TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", "")
												, vJsonObject.optString("token_type", "")
												, vJsonObject.optString("refresh_token", "")
												, vJsonObject.optString("expires_in", ""));
										SharedManager.setToken(tokenVo);
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											
											@Override
											public void run() {
												requestEmailCertification();
											}
										});
										
									} catch (JSONException e) {
										e.printStackTrace();
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											
											@Override
											public void run() {
												showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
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
											showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
										}
									});
								}
							});
						} else {
							freshToken = false;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
								}
							});
						}
					}
				});
			}
		}
	}
	
	/**
	 * Registers the account with the email and password from the extras and the country and mobile
	 * of SharedManager's stored account. It follows the token fetch and retry rules of
	 * requestEmailCertification, but its retries call createAccount itself, so a token problem
	 * here never resends the certification code.
	 */
	private void createAccount() {
		
		showNetworkLoading();
		
		// An empty stored token means a token is fetched first; createAccount then runs again with
		// it.
		if ("".equals(SharedManager.getToken().getAccess_token())) {
			new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
				
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					
					try {
						JSONObject vJsonObject = new JSONObject((String) response);
						TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token")
								, vJsonObject.optString("token_type", "")
								, vJsonObject.optString("refresh_token", "")
								, vJsonObject.optString("expires_in", ""));
						SharedManager.setToken(tokenVo);
						// Marks the token as new, so a 401/501 on the registration that follows is
						// shown as an error instead of triggering another fetch.
						freshToken = true;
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
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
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
							showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
						}
					});
				}
			});
		} else {
			
			new UnionServerManager().requestCreateAccount(SharedManager.getToken().getAccess_token(), email, password, SharedManager.getAccount().getCountry(), SharedManager.getAccount().getMobile(), new UnionServerManager.UnionServerManagerListener() {
				
				// Any successful reply opens the login screen; the response body is not read.
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					
					Intent intent = new Intent(MailCertificationActivity.this, LoginActivity.class);
					// CLEAR_TOP and finish() leave the login screen without this screen behind it
					// on the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				
				@Override
				public void onErrorResponse(final String error) {
					dismissLoadingDailog();
					
					// Token rejected: drop it and retry, which fetches a new one
					if (("401".equals(error) || "501".equals(error)) && !freshToken) {
						// Only the token is cleared; email, password and the stored account values
						// are reused unchanged on the retry.
						SharedManager.clearToken();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								createAccount();
							}
						});
					// Token expired: refresh it and retry
					} else if ("502".equals(error)) {
						new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
							
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								
								try {
									JSONObject vJsonObject = new JSONObject((String) response);
									TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", "")
											, vJsonObject.optString("token_type", "")
											, vJsonObject.optString("refresh_token", "")
											, vJsonObject.optString("expires_in", ""));
									// A reply lacking access_token stores "", so the following
									// createAccount call goes through getAuthToken before
									// registering.
									SharedManager.setToken(tokenVo);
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
											showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, "-1"));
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
										showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
									}
								});
							}
						});
					} else {
						// Resets the flag so a later attempt can again retry once after a token
						// rejection.
						freshToken = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(MailCertificationActivity.this, error));
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Shows pMessage in a notice dialog, closing any one already showing. The dialog is built even
	 * while the activity is finishing but is shown only when it is not, so a callback that arrives
	 * after finish() does not try to show a dialog.
	 */
	private void showDialog(String pMessage) {
		if (mUnionDailog != null && mUnionDailog.isShowing()) {
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}
		
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(MailCertificationActivity.this, pMessage,
				 new View.OnClickListener() {
					 
					 @Override
					 public void onClick(View view) {
						 // The dialog's button only closes it; the user stays on this screen and
						 // can enter the code again.
						 mUnionDailog.dismiss();
					 }
				 });
		
		if (!isFinishing()) {
			mUnionDailog.show();
		}
	}

	/**
	 * Top bar clicks do nothing here; going back is handled by btn_back's listener instead.
	 */
	@Override
	protected void onTopBarLeftClick(View view) {
	}

	@Override
	protected void onTopBarRightClick(View view) {
	}

	/**
	 * Returns no title for the top bar.
	 */
	@Override
	public CharSequence getTopbarTitle() {
		return null;
	}
		
}
