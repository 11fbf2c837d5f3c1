/*
 * Runs the sign-in screen: it checks the email and password fields, then signs in through
 * UnionServerManager, replaces the stored mobile keys with the ones the server reissues, and
 * updates the account before opening the guide or main screen. login() and requestUserEmail()
 * share one token pattern: with an empty access token they first fetch one and rerun themselves,
 * and on a 401/501 or 502 error they clear or refresh the token and rerun. The freshToken flag
 * limits the clear-and-retry after a just-fetched token to one try. Server callbacks post retries
 * and dialogs to the main looper. The lookup button opens TwoButtonPopup, and its result either
 * asks the server for the account email or opens password reset.
 */
package com.velvalor.app.layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.AccountVo;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class LoginActivity extends TobBarActivity{

	InputMethodManager imm;
	Button btnSkip, btnLookup, btnLogin, btnCreateAccount, btnBack;
	EditText etEmailAddress, etPassword;

	/**
	 * Also sent as the "preActivity" extra to MainActivity, so the next screen can tell it was
	 * opened from here.
	 */
	public static String TAG = "LoginActivity";
	/**
	 * Holds the one notice dialog showDialog may have open, so it can be dismissed before a new
	 * one replaces it.
	 */
	private UnionDailog mUnionDailog;
	
	/**
	 * Request code for the TwoButtonPopup launched by the lookup button, matched again in
	 * onActivityResult.
	 */
	public static final int TWOBUTTON_POPUP = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Trace.d("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Both top bar buttons are hidden, which is why the top bar click handlers at the end of
		// the class are left empty.
		initTopbar(TOP_BUTTON_GONE, TOP_BUTTON_GONE);
		
		//화면 구성
		initView();
		//데이터 구성
		initData();
		//이벤트 처리
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		certi(this);
	}

	/**
	 * Picks the logo for the app variant, binds the views and, when opened from InfoActivity,
	 * swaps the skip button for a back button.
	 */
	void initView() {
		if(ManagerApplication.isVirdiApp()){
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		} else {
			findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		}

		btnSkip = findViewById(R.id.btnSkip);
		btnLookup = findViewById(R.id.btnLookup);
		btnLogin = findViewById(R.id.btnLogin);
		btnCreateAccount = findViewById(R.id.btnCreateAccount);
		btnBack = findViewById(R.id.btn_back);

		etEmailAddress = findViewById(R.id.etEmailAddress);
		etPassword = findViewById(R.id.etPassword);

		String previousActivity = null;
		try {
			// With no extras, getExtras() returns null and the call throws; the empty catch then
			// leaves previousActivity null and the default buttons stay.
			previousActivity = getIntent().getExtras().getString("preActivity", "");
		} catch(Exception e) {}

		// Only a caller that passed InfoActivity.TAG gets the back button; any other or missing
		// value keeps skip visible and back hidden.
		if(previousActivity != null && InfoActivity.TAG.equals(previousActivity)){
			btnBack.setVisibility(View.VISIBLE);
			btnSkip.setVisibility(View.GONE);
		}
	}

	void initData() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	void setListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in order and stop at the first failure: empty email, bad email
				// format, then empty password. Only when all pass is login() called. Both fields
				// are trimmed, so input made only of spaces counts as empty.
				if( "".equals(etEmailAddress.getText().toString().trim()) ){
					etEmailAddress.requestFocus();
					// Focuses the empty field and forces the soft keyboard up, so the user can
					// type into it at once.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

				} else if( ! UnionUtil.isEmail(etEmailAddress.getText().toString().trim()) ){
					etEmailAddress.requestFocus();
					showDialog(getString(R.string.msg_invalidEmailFormat));

				} else if( "".equals(etPassword.getText().toString().trim()) ){
					etPassword.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

				} else {
					login();
				}
			}
		});

		btnCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, CreateAccoundActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target that is already in the
				// task and clears the activities above it, instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Guide Main 노출 여부 확인
				if(ManagerApplication.needGuide()) {
					//guide 네상태 변경
					ManagerApplication.setGuide(false);

					Intent intent = new Intent(LoginActivity.this, GuideMain.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("preActivity", TAG);
					startActivity(intent);
					finish();
				}
			}
		});

		btnLookup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Started for a result, so the button the user picks comes back through
				// onActivityResult under TWOBUTTON_POPUP.
				startActivityForResult(new Intent(LoginActivity.this, TwoButtonPopup.class), TWOBUTTON_POPUP);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	/**
	 * Shows the loading indicator and branches on the cached access token. When it is empty,
	 * login() only fetches a token and calls itself again. Otherwise it sends the credentials,
	 * this device's stored key numbers and the device id to the server.
	 */
	private void login() {
		showNetworkLoading();
		if("".equals(ManagerApplication.getToken().getAccess_token())){
			new UnionServerManager().getAuthToken(
					new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(Object responseObj) {
							dismissLoadingDailog();
							try{
								// getString throws when "access_token" is missing, which sends
								// control to the "-1" error dialog. The refresh path further down
								// uses optString, so a missing field there raises no exception.
								JSONObject jObject = new JSONObject((String)responseObj) ;
								ManagerApplication.setToken(new TokenVo(
										jObject.getString("access_token"),
										jObject.optString("token_type", ""),
										jObject.optString("refresh_token", ""),
										jObject.optString("expires_in", "")));
								// Marks the token as just issued, so a 401 or 501 on the retried
								// login is reported to the user and does not clear this token
								// again.
								freshToken = true;

								// The retry is posted to the main looper so it runs on the UI
								// thread, whichever thread delivered this callback.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										login();
									}
								});
							}catch(JSONException e){
								e.printStackTrace();
								// 토큰 획득 에러
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, "-1"));
									}
								});
							}
						}

						@Override
						public void onErrorResponse(final String error) {
							dismissLoadingDailog();
							// 토큰 획득 에러
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, error));
								}
							});
						}
					}
			);
		} else {
			//key 로딩
			String keyList = "";
			// Joins the stored key numbers with commas. For ["11", "22", "33"], keyList goes "11",
			// then "11,22", then "11,22,33". An empty list leaves keyList as "".
			List<String> keyNoList = ManagerApplication.getMobileKeyDBHelper().getAllMobileKeyNo();
			for(String keyNo : keyNoList){
				if(!"".equals(keyList)){
					keyNo = keyList + "," + keyNo;
				}
				keyList = keyNo;
			}

			new UnionServerManager().requestLogin(ManagerApplication.getToken().getAccess_token(),
					etEmailAddress.getText().toString().trim(),
					etPassword.getText().toString().trim(),
					ManagerApplication.getAccount().getCountry(),
					ManagerApplication.getAccount().getMobile(),
					keyList,
					ManagerApplication.getDeviceStringId(),
					new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(Object responseObj) {
							//response로 온 login데이터를 처리
							dismissLoadingDailog();
							try{
								JSONObject jObject = new JSONObject((String)responseObj) ;

								//MobileKey 저장 : 응답으로 받은 'reissuelist' 값을 DB에 반영..

								String reissuelist = jObject.optString("reissuelist", "");
								// A missing "reissuelist" gives "", which is not a JSON array, so
								// this throws and the catch below shows the "999" error dialog, with the
								// stored keys kept.
								JSONArray jArray = new JSONArray(reissuelist);

								//keyNo 전체 삭제(reissuelist 의 keyNo 만 추가)
								ManagerApplication.getMobileKeyDBHelper().deleteAllMobileKey(false);

								if(jArray.length() != 0) {
									for(int i=0; i<jArray.length(); i++){
										JSONObject jObj = jArray.getJSONObject(i);
										//Object데이터 모델링
										MobileKeyVo mobileKeyVo = new MobileKeyVo(
												jObj.optString("keyno", ""),
												jObj.optString("key", ""),
												jObj.optString("terminalname", ""),
												jObj.optString("compname", ""),
												jObj.optString("userid", ""),
												jObj.optString("issuecount", ""),
												jObj.optString("bvaliddt", ""),
												jObj.optString("evaliddt", ""),
												jObj.optString("keytype", ""),
												jObj.optString("blename", ""),
												jObj.optString("country", ""),
												jObj.optString("mobile", ""));

										ManagerApplication.getMobileKeyDBHelper().addMobileKey(mobileKeyVo);
									}

								}

								//MobileKey  : 응답으로 받은 'faillist' 값을 로그에 기록
								// Only logged, so a missing "faillist" counts as an empty one.
								String faillist = jObject.optString("faillist", "[]");
								// Each failed key is only written to the log with its server error
								// text. The stored keys are not touched.
								JSONArray jArrayFail = new JSONArray(faillist);
								if(jArrayFail.length() != 0) {
									for(int i=0; i<jArrayFail.length(); i++) {
										JSONObject jObj = jArrayFail.getJSONObject(i);
										String tName = jObj.optString("terminalname", "");
										String kNo = jObj.optString("keyno", "");
										String errorCode = jObj.optString("errcode", "");
										Log.i(TAG, "Fail List : tName : " + tName + "  keyNo : " + kNo + "  errorCode : " + UnionServerErrorData.getServerErrorCode(LoginActivity.this, errorCode));
									}
								}

								//user정보 데이터 모델링
								JSONObject jsonUser = new JSONObject(jObject.optString("user", ""));
								String email = jsonUser.optString("email");
								jsonUser.optString("lastlogondt");
								String userno = jsonUser.optString("userno");

								// Updates the shared account in place and saves it back, keeping
								// its country and mobile while setting the email, userno and the
								// trimmed password just typed.
								AccountVo account = ManagerApplication.getAccount();
								account.setEmail(email);
								account.setPassword(etPassword.getText().toString().trim());
								account.setUserno(userno);
								ManagerApplication.setAccount(account);


								// The same guide-or-main choice as the skip button. finish() takes
								// this screen out of the back stack after a login.
								if(ManagerApplication.needGuide()) {
									//guide 네상태 변경
									ManagerApplication.setGuide(false);

									Intent intent = new Intent(LoginActivity.this, GuideMain.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								} else {
									Intent intent = new Intent(LoginActivity.this, MainActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("preActivity", TAG);
									startActivity(intent);
									finish();
								}

							}catch(Exception e){
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, "999"));
									}
								});
							}
						}

						@Override
						public void onErrorResponse(final String error) {
							dismissLoadingDailog();
							// The stored token is cleared and login() runs again. When that rerun
							// fetches a new token it sets freshToken, so a second 401 or 501 falls
							// to the last branch instead of clearing again.
							if (("401".equals(error) || "501".equals(error)) && !freshToken) {
								ManagerApplication.clearToken();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										//토큰값 재발급후 로직 다시 타도록 함
										login();
									}
								});
							} else if("502".equals(error)) {
								//토큰 값 재발행 요청
								new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
									@Override
									public void onResponse(Object responseObj) {
										dismissLoadingDailog();
										try{
											JSONObject jObject = new JSONObject((String)responseObj) ;
											ManagerApplication.setToken(new TokenVo(
													jObject.optString("access_token", ""),
													jObject.optString("token_type", ""),
													jObject.optString("refresh_token", ""),
													jObject.optString("expires_in", "")));

											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													login();
												}
											});

										}catch(JSONException e){
											e.printStackTrace();
											// 토큰 획득 에러
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, "-1"));
												}
											});
										}

									}

									@Override
									public void onErrorResponse(final String refreshError) {
										dismissLoadingDailog();
										// 토큰 획득 에러
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, refreshError));
											}
										});

									}
								});
							} else {
								// Resetting the flag lets the next login attempt clear and retry
								// once more after a 401 or 501.
								freshToken = false;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, error));
									}
								});
							}
						}
					}
			);
		}
	}

	/**
	 * Follows the same token fetch, clear and refresh steps as login(), but asks the server for
	 * the email linked to the account's country and mobile.
	 */
	private void requestUserEmail() {
		showNetworkLoading();
		if("".equals(ManagerApplication.getToken().getAccess_token())){
			new UnionServerManager().getAuthToken(
					new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(Object responseObj) {
							dismissLoadingDailog();
							try{
								JSONObject jObject = new JSONObject((String)responseObj) ;
								ManagerApplication.setToken(new TokenVo(
										jObject.getString("access_token"),
										jObject.optString("token_type", ""),
										jObject.optString("refresh_token", ""),
										jObject.optString("expires_in", "")));
								freshToken = true;

								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										requestUserEmail();
									}
								});

							}catch(JSONException e){
								e.printStackTrace();
								// 토큰 획득 에러
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, "-1"));
									}
								});
							}
						}

						@Override
						public void onErrorResponse(final String error) {
							dismissLoadingDailog();
							// 토큰 획득 에러
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, error));
								}
							});
						}
					}
			);
		} else {
			new UnionServerManager().requestUserEmailAddress(ManagerApplication.getToken().getAccess_token(),
					ManagerApplication.getAccount().getCountry(),
					ManagerApplication.getAccount().getMobile(),
					new UnionServerManager.UnionServerManagerListener() {
						@Override
						public void onResponse(final Object responseObj) {
							dismissLoadingDailog();
							// The dialog shows the email the server returned. If the body does not
							// parse, email stays "" and the dialog still opens.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
                                    String email = "";

									try {
										JSONObject jObject = new JSONObject((String)responseObj) ;
										email = jObject.optString("email", "");

									} catch (JSONException e) {
										e.printStackTrace();
									}

                                    showDialog(email);
								}
							});
						}

						@Override
						public void onErrorResponse(final String error) {
							dismissLoadingDailog();
							// Uses the same 401/501 rule as login(): one clear-and-retry, unless
							// freshToken marks the token as just fetched.
							if (("401".equals(error) || "501".equals(error)) && !freshToken) {
								ManagerApplication.clearToken();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										//토큰값 재발급후 로직 다시 타도록 함
										requestUserEmail();
									}
								});
							} else if("502".equals(error)) {
								//토큰 값 재발행 요청
								new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
									@Override
									public void onResponse(Object responseObj) {
										dismissLoadingDailog();
										try{
											JSONObject jObject = new JSONObject((String)responseObj) ;
											ManagerApplication.setToken(new TokenVo(
											jObject.optString("access_token", ""),
											jObject.optString("token_type", ""),
											jObject.optString("refresh_token", ""),
											jObject.optString("expires_in", "")));

											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													requestUserEmail();
												}
											});

										}catch(JSONException e){
											e.printStackTrace();
											// 토큰 획득 에러
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, "-1"));
												}
											});
										}

									}

									@Override
									public void onErrorResponse(final String refreshError) {
										dismissLoadingDailog();
										// 토큰 획득 에러
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, refreshError));
											}
										});

									}
								});
							} else {
								// Resets the flag so a later request may again clear the token and
								// retry once.
								freshToken = false;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, error));
									}
								});
							}
						}
					}
			);
		}
	}

	/**
	 * The message is any text, including server error text. An open dialog is dismissed first so
	 * only one is ever shown.
	 */
	private void showDialog(String message){

		// Dismissing the open dialog before making a new one keeps a second error, such as one
		// from a retry, from stacking over the first.
		if( mUnionDailog != null && mUnionDailog.isShowing() ) {
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}

		mUnionDailog = UnionDialogUtil.getNotiUnionDialog( this, message, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The listener reads the field when the button is tapped, so it closes whichever
				// dialog mUnionDailog holds at that moment.
				mUnionDailog.dismiss();
			}
		});
		// The dialog is only shown while the activity is not finishing, because its window may
		// already be going away.
		if( !isFinishing())
			mUnionDailog.show();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIND_EMAIL asks the server for the account's email, RESULT_RESET_PASSWORD opens
		// password reset; any other code, including RESULT_CANCELED (0), does nothing.
		switch(requestCode) {
			case TWOBUTTON_POPUP:  //비밀번호 찾기 및 초기화
				if(resultCode == TwoButtonPopup.RESULT_FIND_EMAIL) { //비밀번호 찾기 클릭
					requestUserEmail();
				} else if(resultCode == TwoButtonPopup.RESULT_RESET_PASSWORD) { //비밀번호 초기화
					startActivity(new Intent(LoginActivity.this, PasswordResetPreActivity.class));
				}
				break;
		}

		// Called after the switch, so the superclass still sees every result, including those for
		// other request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Left empty because initTopbar hides both top bar buttons for this screen.
	 */
	@Override
	protected void onTopBarLeftClick(View view) {

	}

	@Override
	protected void onTopBarRightClick(View view) {

	}

	@Override
	public CharSequence getTopbarTitle() {
		// Returning null leaves this screen's top bar without a title.
		return null;
	}
}
