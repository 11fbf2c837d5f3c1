/*
 * Takes an email address, asks the server to send a password-change mail to it, and on success
 * opens MailCertificationActivity with that address. The request button checks that the trimmed
 * address is non-empty and passes UnionUtil.isEmail before calling requestSendEmail. That method
 * fetches an access token when none is stored and runs again, then sends the mail request. It
 * handles the error codes 401/501 and 502 by clearing or refreshing the token and retrying,
 * guarded by the inherited freshToken flag. Retries and error dialogs are posted to the main
 * looper.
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
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetPreActivity extends TobBarActivity {
	public static final String TAG = "PasswordResetPreActivity";
	EditText etEmailAddress;
	Button btnRequestEmail;
	Button btnBack;
	InputMethodManager imm;
	UnionDailog mUnionDailog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset_pre);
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
		if (SharedManager.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		}else {
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}
		etEmailAddress = findViewById(R.id.etEmailAddress);
		btnRequestEmail = findViewById(R.id.btnRequestEmail);
		btnBack = findViewById(R.id.btn_back);
	}

	void initData() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	void setListener() {
		btnRequestEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field only moves focus and forces the keyboard open, while a non-empty
				// address that fails the format check also shows a message.
				if ("".equals(etEmailAddress.getText().toString().trim())) {
					etEmailAddress.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else if (!UnionUtil.isEmail(etEmailAddress.getText().toString().trim())) {
					etEmailAddress.requestFocus();
					showDialog(getString(R.string.msg_invalidEmailFormat));
				} else {
					requestSendEmail();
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

	void requestSendEmail() {
		// The loading indicator is shown again on each retry, and every callback dismisses it
		// first.
		showNetworkLoading();
		// With no stored access token, one is fetched and the method runs again, instead of
		// sending the mail request.
		if ("".equals(SharedManager.getToken().getAccess_token())) {
			new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					try {
						JSONObject vJsonObject = new JSONObject((String) response);
						// Absent fields other than access_token become empty strings instead of
						// failing the parse.
						TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
						SharedManager.setToken(tokenVo);
						// Set so that a 401 or 501 on the following retry shows an error instead
						// of looping through clear-and-fetch again.
						freshToken = true;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								requestSendEmail();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// "-1" is passed as the error code when the token response cannot
								// be parsed or has no access_token.
								showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, "-1"));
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
							showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, error));
						}
					});
				}
			});
		} else {
			// The address is trimmed again here, so what is sent matches what was validated in the
			// click handler.
			new UnionServerManager().requestPasswordChangeEmail(SharedManager.getToken().getAccess_token(), etEmailAddress.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
	    			// This screen stays on the back stack, so returning from the certification
	    			// screen comes back here with the address still filled in.
	    			Intent intent = new Intent(PasswordResetPreActivity.this, MailCertificationActivity.class);
	    			intent.putExtra("preActivity", "PasswordResetPreActivity");
	    			// The address is read from the field when the response arrives, not when the
	    			// request was sent.
	    			intent.putExtra("email", etEmailAddress.getText().toString().trim());
	    			startActivity(intent);
				}
				
				@Override
				public void onErrorResponse(final String error) {
					dismissLoadingDailog();
					// A rejected token is cleared and the request retried only if it was not just
					// fetched. A freshly fetched token that is still rejected falls to the final
					// branch and is shown as an error.
					if (("401".equals(error) || "501".equals(error)) && !freshToken){ //token not valid
						SharedManager.clearToken();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								requestSendEmail();
							}
						});
					}else if("502".equals(error)){ //refresh
						// On 502 the refresh token is exchanged for a new token and the request
						// retried, without consulting freshToken.
						new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
							
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								try {
									JSONObject vJsonObject = new JSONObject((String)response);
									// A missing access_token is stored as an empty string rather
									// than failing, so the retry goes through the fetch-new-token
									// path if the token reads back empty.
									TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
									SharedManager.setToken(tokenVo);
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											requestSendEmail();
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, "-1"));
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
										showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, error));
									}
								});
							}
						});
					}else{
						// Cleared so that a later request may again clear a stale token and retry
						// once.
						freshToken = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, error));
							}
						});
					}
				}
	    	});
		}
	}

	/**
	 * Only one notice dialog is kept: a visible one is dismissed before a new one is built, and
	 * nothing is shown once the activity is finishing.
	 */
	private void showDialog(String pMessage) {
		if (mUnionDailog != null && mUnionDailog.isShowing()) {
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, pMessage, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUnionDailog.dismiss();
			}
		});
		if (!isFinishing()) {
			mUnionDailog.show();
		}
	}

	/**
	 * The top-bar callbacks are empty and the title is null; back navigation goes through btnBack.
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
