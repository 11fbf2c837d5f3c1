/*
 * Shows the signed-in account's email and a button that, once the user re-enters the stored
 * password, asks the server to delete all keys of that user and, on success, deletes every mobile
 * key in the local database. The delete request reruns itself through token handling: an empty
 * access token is fetched first, a 401 or 501 clears the token and retries, a 502 refreshes the
 * token and retries, and any other error is shown. The freshToken flag, set after a newly fetched
 * token, turns a second 401 or 501 into a shown error instead of another retry. mUnionDailog holds
 * whichever dialog is current, the password prompt or a notice, and showDialog replaces it.
 */
package com.velvalor.app.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 계정 정보
 */
public class AccountInfoActivitiy extends TobBarActivity {

	/**
	 * Points first to the password prompt and later to the notice built by showDialog, so each
	 * dismiss call acts on whatever dialog it holds at that moment.
	 */
	UnionDailog mUnionDailog;

	ImageView ivLogo;

	TextView tvEmail;

	// 서버 다 지우기 버튼
	Button btnDelServerData;
	Button btnBack;

	/**
	 * initView must run before initData and setListener, because both use the views it looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info_activitiy);

		initView();
		initData();
		setListener();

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

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
	}

	/**
	 * initView
	 */
	private void initView() {

		ivLogo = findViewById(R.id.ivLogo);
		// Picks one of two logos according to which app build is running.
		if (ManagerApplication.isVirdiApp()) {
			ivLogo.setBackgroundResource(R.drawable.logo_v);
		} else {
			ivLogo.setBackgroundResource(R.drawable.logo_n);
		}

		tvEmail = findViewById(R.id.tvEmail);

		btnDelServerData = findViewById(R.id.btnDelServerData);
		btnBack = findViewById(R.id.btn_back);
	}

	/**
	 * initData
	 */
	private void initData() {
		tvEmail.setText(ManagerApplication.getAccount().getEmail());

	}

	/**
	 * setListener
	 */
	private void setListener() {

		ivLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		btnDelServerData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion never starts from this click directly; it only follows a password match
				// in verifyPassword.
				verifyPassword();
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
	 * 비밀번호 확인
	 */
	private void verifyPassword() {
		mUnionDailog = UnionDialogUtil.getPasswordUnionDialog(this, new UnionDailog.UnionDialogLoginListener() {
			@Override
			public void onUnionDialogLoginListener(String pw, boolean isReset) {
				// Compares the typed text with the password held in the app's account object, so a
				// mismatch ends here without any server call: the prompt is dismissed and msg_102
				// is shown.
				if (ManagerApplication.getAccount().getPassword().equals(pw)) {
					// 같으면 계속 진행
					requestDeleteAllKey();
				} else {
					// 다르면 여기서 끝냄
					mUnionDailog.dismiss();

					// Builds and shows the notice on the main thread's queue, after the listener
					// callback has returned.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showDialog(getResources().getString(R.string.msg_102));
						}
					});

				}
			}
		});
		mUnionDailog.show();
	}

	/**
	 * 모두 삭제 요청
	 */
	private void requestDeleteAllKey() {
		// Every server callback below calls dismissLoadingDailog, so the indicator closes on
		// success and on error alike.
		showNetworkLoading();

		// access_token 비었다면 획득부터
		if ("".equals(ManagerApplication.getToken().getAccess_token())) {
			new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();

					try {
						JSONObject json = new JSONObject((String) response);
						// Other missing fields become empty strings. An answer without access_token
						// fails the parse and is shown as "-1".
						String access_token = json.getString("access_token");
						String token_type = json.optString("token_type", "");
						String refresh_token = json.optString("refresh_token", "");
						String expires_in = json.optString("expires_in", "");
						TokenVo mToken = new TokenVo(access_token, token_type, refresh_token, expires_in);
						ManagerApplication.setToken(mToken);
						// With this set, if the retried delete still gets 401 or 501, the error is
						// shown rather than clearing and fetching again.
						freshToken = true;

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// A non-empty access token is now stored, so this rerun takes the
								// delete branch.
								requestDeleteAllKey();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, "-1"));
							}
						});
					}
				}

				@Override
				public void onErrorResponse(final String errorCode) {
					dismissLoadingDailog();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, errorCode));
						}
					});
				}
			});
		} else {
			new UnionServerManager().requestDeleteAllKey(ManagerApplication.getToken().getAccess_token(), ManagerApplication.getAccount().getUserno(), new UnionServerManager.UnionServerManagerListener() {
				@Override
				public void onResponse(Object response) {

					dismissLoadingDailog();
					// Closes the password prompt, still open since verifyPassword, before the
					// success notice.
					mUnionDailog.dismiss();
					//삭제 성공할 경우 DB에 있는 모든 값 삭제
					ManagerApplication.getMobileKeyDBHelper().deleteAllMobileKey(true);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showDialog(getResources().getString(R.string.msg_deleteKeySuccess));
						}
					});

				}

				@Override
				public void onErrorResponse(final String errorCode) {
					dismissLoadingDailog();
					// Trace: the first 401 with freshToken false clears the token and reruns from
					// the top; the token fetched there sets freshToken, so a second 401 falls to
					// the last branch and is shown.
					if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
						// 재요청, 토큰 없음 위와 동일하게 재 요청
						ManagerApplication.clearToken();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								requestDeleteAllKey();
							}
						});
					} else if ("502".equals(errorCode)) {
						// 502 이면 refresh_token 으로 토큰 재발급
						new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
							@Override
							public void onResponse(Object response) {
								dismissLoadingDailog();
								try {
									JSONObject json = new JSONObject((String) response);
									String access_token = json.optString("access_token", "");
									String token_type = json.optString("token_type", "");
									String refresh_token = json.optString("refresh_token", "");
									String expires_in = json.optString("expires_in", "");

									TokenVo mToken = new TokenVo(access_token, token_type, refresh_token, expires_in);
									ManagerApplication.setToken(mToken);

									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											requestDeleteAllKey();
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, "-1"));
										}
									});
								}
							}

							@Override
							public void onErrorResponse(final String errorCode) {
								dismissLoadingDailog();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, errorCode));
									}
								});
							}
						});
					} else {
						// Resets the flag so a later attempt may again clear the token and retry
						// once.
						freshToken = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// Dismisses the current dialog before the error replaces it.
								mUnionDailog.dismiss();
								showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, errorCode));
							}
						});
					}
				}
			});
		}

	}

	/**
	 * showDialog
	 *
	 * @param msg 메시지
	 */
	private void showDialog(String msg) {

		// A dialog is dismissed and released only when it is showing; a reference to a hidden one
		// is simply overwritten below.
		if (mUnionDailog != null) {
			if (mUnionDailog.isShowing()) {
				mUnionDailog.dismiss();
				mUnionDailog = null;
			}
		}

		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(AccountInfoActivitiy.this, msg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUnionDailog.dismiss();
			}
		});
		// Callbacks can post here after the user has left, so nothing is shown on a finishing
		// activity.
		if (!isFinishing()) mUnionDailog.show();
	}

}
