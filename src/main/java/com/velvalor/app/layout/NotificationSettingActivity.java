/*
 * Lets the user switch push notifications on or off with one checkbox and reports the choice to
 * the server. Checking the box fetches the Firebase instance token and sends it; unchecking sends
 * the PUSH_DISABLE value instead. setToken first makes sure an access token is held, getting a new
 * one or retrying after a 401/501 or 502 reply, and on success stores push state 1 or 2 in
 * ManagerApplication. After a failure, setEventAction redraws the checkbox from that stored state,
 * so the box goes back to what was last accepted.
 */
package com.velvalor.app.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends TobBarActivity {
	public static final String TAG = "NotificationSettingActivity";
	/**
	 * Sent in place of a device token to ask the server to stop pushing; the success handler
	 * compares against it to tell which push state to store.
	 */
	static final String PUSH_DISABLE = "9999";
	CheckBox ckbPush;
	Button btnBack;
	private UnionDailog mUnionDailog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_setting);
		initContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listeners are bound here rather than in onCreate, so each resume re-reads the stored
		// push state into the checkbox.
		certi(this);
		setEventAction();
	}

	void initContentView() {
		ckbPush = findViewById(R.id.ckbPush);
		btnBack = findViewById(R.id.btn_back);
	}

	void setEventAction() {
		if (ManagerApplication.isVirdiApp())
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		else
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);

		// The listener is removed before setChecked so that syncing the box from stored state does
		// not fire setPush and send a request.
		ckbPush.setOnCheckedChangeListener(null);
		// Only state 1 shows as checked; 2, or any other value, leaves the box clear.
		if (ManagerApplication.getPushState() == 1) {
			ckbPush.setChecked(true);
		} else {
			ckbPush.setChecked(false);
		}
		ckbPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					setPush(true);// 啟用推播通知服務
				else
					setPush(false);// 停用推播通知服務
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// 設定推播服務
	void setPush(boolean flag) {
		if (flag) {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
						@Override
						public void onSuccess(InstanceIdResult instanceIdResult) {
							String push = instanceIdResult.getToken();
							Trace.e("onSuccess:" + push);
							setToken(push);
						}
					})
					// Without a device token nothing is sent: the box shows the stored state again.
					.addOnFailureListener(this, e -> setEventAction());
		} else {
			setToken(PUSH_DISABLE);
		}
	}

	// 設定token
	void setToken(final String pushToken) {
		showNetworkLoading();

		// 確認當前token狀態
		if ("".equals(ManagerApplication.getToken().getAccess_token())) {
			// 沒有token時先取得token
			new UnionServerManager()
					.getAuthToken(new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(Object response) {
							dismissLoadingDailog();
							try {
								JSONObject data = new JSONObject((String) response);
								// getString makes a reply without access_token raise
								// JSONException, which leads to the error dialog instead of
								// storing an empty token.
								TokenVo token = new TokenVo(
										data.getString("access_token"),
										data.optString("token_type", ""),
										data.optString("refresh_token", ""),
										data.optString("expires_in", ""));
								ManagerApplication.setToken(token);
								// Marks the token as just issued, so a 401/501 on the retry shows
								// an error instead of clearing it and looping again.
								freshToken = true;

								// Server callbacks are handed to the main Looper because the retry
								// and the dialogs touch views.
								new Handler(Looper.getMainLooper()).post(
										new Runnable() {
											@Override
											public void run() {
											    setToken(pushToken);
											}
								});
							} catch (JSONException e) {
								e.printStackTrace();
	                                new Handler(Looper.getMainLooper()).post(
		    				    new Runnable() {
		    					@Override
		    					public void run() {
		    					    showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, "-1"));
		    					    setEventAction();
		    					}
	                                });
                            }
						}

						@Override
						public void onErrorResponse(final String errorCode) {
							dismissLoadingDailog();
		                    new Handler(Looper.getMainLooper()).post(
		    				    new Runnable() {
		    					@Override
		    					public void run() {
		    					    showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, errorCode));
		    					    setEventAction();
		    					}
	                        });
						}
			});
		} else {
			// 已有token，註冊推播
			new UnionServerManager()
					.requestRegPush2(ManagerApplication.getToken().getAccess_token(),
							ManagerApplication.getAccount().getCountry(),
							ManagerApplication.getAccount().getMobile(),
							"ADR",
							pushToken,
							new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(Object response) {
							dismissLoadingDailog();

						    new Handler(Looper.getMainLooper()).post(
	    				    new Runnable() {
	    					@Override
	    					public void run() {
	    						// The box already shows the state the user picked, so setChecked
	    						// here changes nothing and the attached listener is not fired
	    						// again.
	    						if (!PUSH_DISABLE.equals(pushToken)) {
	                                ManagerApplication.setPushState(1);
	    							ckbPush.setChecked(true);
	    						} else {
	                                ManagerApplication.setPushState(2);
	    							ckbPush.setChecked(false);
	    						}
	    					}
                    });
						}

						@Override
						public void onErrorResponse(final String errorCode) {
							dismissLoadingDailog();
							// 401
							if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
								ManagerApplication.clearToken();
								new Handler(Looper.getMainLooper()).post(
										new Runnable() {
											@Override
											public void run() {
											    setToken(pushToken);
											}
								});
							} else if ("502".equals(errorCode)) {
								// 取得refreshToken
								new UnionServerManager()
										.getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
									@Override
									public void onResponse(Object response) {
										dismissLoadingDailog();
										try {
											JSONObject data = new JSONObject((String) response);
											TokenVo token = new TokenVo(
													data.optString("access_token", ""),
													data.optString("token_type", ""),
													data.optString("refresh_token", ""),
													data.optString("expires_in", ""));
											ManagerApplication.setToken(token);
											// 再調一次
											new Handler(Looper.getMainLooper()).post(
													new Runnable() {
														@Override
														public void run() {
														    setToken(pushToken);
														}
											});
										} catch (JSONException e) {
											e.printStackTrace();
											new Handler(Looper.getMainLooper()).post(
							    				    new Runnable() {
							    					@Override
							    					public void run() {
										   		        showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, "-1"));
										   		        setEventAction();
							    					}
							                });
										}
									}

									@Override
									public void onErrorResponse(final String errorCode) {
										dismissLoadingDailog();
										new Handler(Looper.getMainLooper()).post(
						    				    new Runnable() {
						    					@Override
						    					public void run() {
										    	    showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, errorCode));
										    	    setEventAction();
						    					}
						                    });
									}
								});
							} else {
			                    // Cleared so the next toggle may again recover from a 401/501 by
			                    // clearing the token.
			                    freshToken = false;
			                    new Handler(Looper.getMainLooper()).post(
			    				    new Runnable() {
			    					@Override
			    					public void run() {
								    	showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, errorCode));
								        // Calling onResume re-runs certi and setEventAction, which
								        // puts the checkbox back to the stored state.
								        onResume();
			    					}
			                    });
							}
						}
			});
		}
	}

	private static UnionDailog resultDialog;
	private void showDialog(String msg) {
		// Any dialog still showing is closed first, so only one message is on screen at a time.
		if (mUnionDailog != null && mUnionDailog.isShowing()) {
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}

		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(NotificationSettingActivity.this, msg,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUnionDailog.dismiss();
			}
		});

		// Skips showing when the activity is finishing, since its window may already be going
		// away.
		if (!isFinishing())
			mUnionDailog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public CharSequence getTopbarTitle() {
		return null;
	}

	@Override
	protected void onTopBarLeftClick(View v) {
	}

	@Override
	protected void onTopBarRightClick(View v) {
	}

}
