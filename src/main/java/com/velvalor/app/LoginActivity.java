/*
 * Runs the sign-in screen: it checks the typed email and password, then sends them to the server
 * together with the device's stored mobile key numbers. Both server calls, login and the email
 * lookup, need an access token first, and they share one retry scheme. With no token they fetch
 * one and call themselves again. A 401 or 501 clears the token and retries once, guarded by
 * freshToken, and a 502 refreshes the token and retries. On a successful login the local key store
 * is rebuilt from the server's reissue list, the account is saved, and the user goes to the guide
 * or the main screen.
 */
package com.velvalor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velvalor.app.util.AccountVo;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;
import com.velvalor.app.web.UnionServerManager.UnionServerManagerListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TobBarActivity {

	/**
	 * Request code for the lookup popup, matched again in onActivityResult to tell its result
	 * apart from other requests.
	 */
	public static final int TWOBUTTON_POPUP = 0;
	
	Button btnSkip, btnLookup, btnLogin, btnCreateAccount, btnBack;
	EditText etEmailAddress, etPassword;

    InputMethodManager imm;
	
    public static String TAG = "LoginActivity";
    
    private UnionDailog mUnionDailog;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initTopbar(TOP_BUTTON_GONE, TOP_BUTTON_GONE);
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
		// Picks one of two logo drawables according to the app variant reported by SharedManager.
		if(SharedManager.isVirdiApp())	findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
		else							findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
		btnSkip = findViewById(R.id.btnSkip);
		btnLookup = findViewById(R.id.btnLookup);
		btnLogin = findViewById(R.id.btnLogin);
		btnCreateAccount = findViewById(R.id.btnCreateAccount);
		btnBack = findViewById(R.id.btn_back);
		etEmailAddress = findViewById(R.id.etEmailAddress);
		etPassword = findViewById(R.id.etPassword);
		
		String preActivity = null;
		// Any exception here, such as when the intent has no extras, is swallowed, and preActivity
		// stays null, so the default layout is kept.
		try{
			preActivity = getIntent().getExtras().getString("preActivity", "");
		}catch (Exception e) {}
		// When the screen was opened from InfoActivity, Back is shown in place of Skip, so the
		// user returns instead of jumping ahead.
		if(preActivity != null && "InfoActivity".equals(preActivity)){
			btnBack.setVisibility(View.VISIBLE);
			btnSkip.setVisibility(View.GONE);
		}
	}
	
	void initData() {
		// Kept so the click handlers can force the soft keyboard up when a required field is
		// empty.
		imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	}
	
	void setListener() {
		
		btnLogin.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				
				// Checks run in a fixed order: empty email, then email format, then empty
				// password. Only the format error shows a dialog; an empty field just gets focus
				// and the keyboard.
				if("".equals(etEmailAddress.getText().toString().trim())){
					etEmailAddress.requestFocus();
					// SHOW_FORCED opens the keyboard on the field that just received focus, so the
					// user can type straight away.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					return;
				}else if(!UnionUtil.isEmail(etEmailAddress.getText().toString().trim())){
					etEmailAddress.requestFocus();
					showDialog(getString(R.string.msg_invalidEmailFormat));
					return;
				}
				
				if("".equals(etPassword.getText().toString().trim())){
					etPassword.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					return;
				}
				login();
			}
		});
		
		btnCreateAccount.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, CreateAccoundActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		btnSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// needGuide decides whether the guide is shown. The flag is cleared first, so the
				// guide appears only once; later skips go straight to the main screen.
				if(SharedManager.needGuide()){
					SharedManager.setGuide(false);
					Intent goInfo = new Intent(LoginActivity.this, GuideMain.class);
	            	goInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	startActivity(goInfo);
	        		finish();
				}
				else{
	        		Intent goInfo = new Intent(LoginActivity.this, NewMainActivity.class);
	            	goInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	// Tags the main screen with this screen's TAG, so it can tell where the user
	            	// came from.
	            	goInfo.putExtra("preActivity", TAG);
	            	startActivity(goInfo);
	        		finish();
				}
			}
		});
		
		btnLookup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the two-choice popup for a result. Its answer, find email or reset
				// password, is handled in onActivityResult.
				startActivityForResult(new Intent(LoginActivity.this, TwoButtonPopup.class), TWOBUTTON_POPUP);
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	
	
	
	
	/**
	 * Two-phase login. With no access token it first gets one and calls itself again. With a token
	 * it posts the credentials and handles the server's reply.
	 */
	private void login() {
		showNetworkLoading();
		// An empty access token means none has been issued yet or it was cleared after a 401 or
		// 501. In that case an auth token is fetched before the login request is sent.
		if("".equals(SharedManager.getToken().getAccess_token())){
			new UnionServerManager().getAuthToken(new UnionServerManagerListener() {
				
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					try {
						JSONObject vJsonObject = new JSONObject((String) response);
						// getString throws when access_token is absent, which lands in the catch
						// and shows the "-1" error dialog instead of storing an empty token.
						TokenVo tokenVo = new TokenVo(
								vJsonObject.getString("access_token"), 
								vJsonObject.optString("token_type", ""), 
								vJsonObject.optString("refresh_token", ""), 
								vJsonObject.optString("expires_in", ""));
						SharedManager.setToken(tokenVo);
						// Marks the token as just issued. If the retried login still gets a 401 or
						// 501, the guard in onErrorResponse then shows the error instead of
						// looping again.
						freshToken = true;
						// The retry and every dialog are posted to the main looper, so they run on
						// the UI thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								login();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,"-1"));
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
							showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,error));
						}
					});
				}
			});
		}else{
			
			// Joins all stored key numbers with commas: keys "A1" and "B2" give "A1,B2", and an
			// empty store gives "".
			String keylist = "";
			for(String str : SharedManager.getMobileKeyDBHelper().getAllMobileKeyNo()){
				if("".equals(keylist))
					keylist = str;
				else
					keylist += ","+str;
			}
			
			new UnionServerManager().requestLogin(
					SharedManager.getToken().getAccess_token(),
					etEmailAddress.getText().toString().trim(),
					etPassword.getText().toString().trim(),
					SharedManager.getAccount().getCountry(),
					SharedManager.getAccount().getMobile(),
					keylist,
					SharedManager.getDeviceStringId(),
					new UnionServerManagerListener() {
						
						@Override
						public void onResponse(Object response) {
							dismissLoadingDailog();
							try {
								JSONObject result = new JSONObject((String) response);
								
								// A missing reissuelist gives "", and new JSONArray("") throws.
								// That goes to the generic catch, which shows the "999" dialog.
								String reissuelist = result.optString("reissuelist","");
								
								
								JSONArray reissueArray = new JSONArray(reissuelist);
								// Every local key is deleted before the server's list is added.
								// After a successful parse, the store holds exactly the reissued
								// keys, and an empty array leaves it empty.
								SharedManager.getMobileKeyDBHelper().deleteAllMobileKey(false);
								if(reissueArray.length()!= 0){
									for(int i=0; i<reissueArray.length(); i++){
										JSONObject jsonObject = reissueArray.getJSONObject(i);
										MobileKeyVo mobileKeyVo = new MobileKeyVo(
												                  jsonObject.optString("keyno",""),
												                  jsonObject.optString("key",""),
												                  jsonObject.optString("terminalname",""),
												                  jsonObject.optString("compname",""),
												                  jsonObject.optString("userid",""),
												                  jsonObject.optString("issuecount",""),
												                  jsonObject.optString("bvaliddt",""),
												                  jsonObject.optString("evaliddt",""),
												                  jsonObject.optString("keytype",""),
												                  jsonObject.optString("blename",""));
										SharedManager.getMobileKeyDBHelper().addMobileKey(mobileKeyVo);
									}
								}
								
								// Only logged, so a missing "faillist" counts as an empty one.
								String faillist = result.optString("faillist","[]");

								// Each failed key is written to the log with its terminal name,
								// key number and translated error text; nothing is shown to the
								// user.
								JSONArray failArray = new JSONArray(faillist);
								if(failArray.length() != 0){
									for(int i=0; i<failArray.length(); i++){
										JSONObject jsonObject = failArray.getJSONObject(i);
										String terminalname = jsonObject.optString("terminalname","");
										String keyno = jsonObject.optString("keyno","");
										String errcode = jsonObject.optString("errcode","");
										Log.i(TAG, "Fail List : tName : " +terminalname+"  keyNo : " + keyno + "  errorCode : " + UnionServerErrorData.getServerErrorCode(LoginActivity.this, errcode));
									}
								}
								
								// A missing user object gives "", which cannot be parsed as a
								// JSONObject. The whole response then falls into the "999" catch,
								// after the key store has already been rebuilt.
								JSONObject userJSON = new JSONObject(result.optString("user", ""));
								
								String email = userJSON.optString("email");
								userJSON.optString("lastlogondt");
								String userno = userJSON.optString("userno");
								
								// Updates the stored account in place with the server's email and
								// user number and the password as typed, trimmed, then saves it
								// back.
								AccountVo accountVo = SharedManager.getAccount();
								accountVo.setEmail(email);
								accountVo.setPassword(etPassword.getText().toString().trim());
								accountVo.setUserno(userno);
								
								SharedManager.setAccount(accountVo);
								
								// Same branch as the Skip button: the guide the first time it is
								// needed, otherwise the main screen tagged with this TAG.
								if(SharedManager.needGuide()){
									SharedManager.setGuide(false);
									Intent goInfo = new Intent(LoginActivity.this, GuideMain.class);
					            	goInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            	startActivity(goInfo);
					        		finish();
								}
								else{
					        		Intent goInfo = new Intent(LoginActivity.this, NewMainActivity.class);
					            	goInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            	goInfo.putExtra("preActivity", TAG);
					            	startActivity(goInfo);
					        		finish();
								}
					        	

							}catch (Exception e) {
								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,"999"));
									}
								});
							}
							
						}
						
						@Override
						public void onErrorResponse(final String error) {
							dismissLoadingDailog();
							// A 401 or 501 on a token that was not just issued clears it, so the
							// re-run of login() fetches a new auth token. After one such round
							// freshToken is true, and a second 401 or 501 drops to the final else
							// branch.
							if (("401".equals(error) || "501".equals(error)) && !freshToken){
								SharedManager.clearToken();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										login();
									}
								});
							}
							else if("502".equals(error)){
								// A 502 refreshes the token instead of discarding it. On success
								// login() runs again; this path does not set freshToken.
								new UnionServerManager().getRefreshToken(new UnionServerManagerListener() {
									
									@Override
									public void onResponse(Object response) {
										dismissLoadingDailog();
										try {
											JSONObject vJsonObject = new JSONObject((String) response);
											// Unlike the auth path, a missing access_token is
											// stored as "". The next login() then sees an empty
											// token and fetches a fresh auth token.
											TokenVo tokenVo = new TokenVo(
													vJsonObject.optString("access_token", ""), 
													vJsonObject.optString("token_type", ""), 
													vJsonObject.optString("refresh_token", ""), 
													vJsonObject.optString("expires_in", ""));
											SharedManager.setToken(tokenVo);
											new Handler(Looper.getMainLooper()).post(new Runnable() {

												@Override
												public void run() {
													login();
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,"-1"));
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
												showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,error));
											}
										});
									}
								});
							}else{
								// Resets the retry guard, so the next attempt by the user may
								// again clear and re-fetch the token once.
								freshToken = false;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,error));
									}
								});	
							}
						}
					});
		}
	}
	
	
	
	/**
	 * Looks up the account's email from the stored country and mobile number. It follows the same
	 * token acquisition and 401, 501 and 502 retry rules as login(), and shows the found email in
	 * a dialog.
	 */
	private void requestUserEmail() {
		showNetworkLoading();
		if("".equals(SharedManager.getToken().getAccess_token())){
			new UnionServerManager().getAuthToken(new UnionServerManagerListener() {
				
				@Override
				public void onResponse(Object response) {
					dismissLoadingDailog();
					try {
						JSONObject vJsonObject = new JSONObject((String) response);
						TokenVo tokenVo = new TokenVo(
								vJsonObject.getString("access_token"), 
								vJsonObject.optString("token_type", ""), 
								vJsonObject.optString("refresh_token", ""), 
								vJsonObject.optString("expires_in", ""));
						SharedManager.setToken(tokenVo);
						freshToken = true;
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								requestUserEmail();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,"-1"));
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
							showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this,error));
						}
					});
				}
			});
		}else{
			new UnionServerManager().requestUserEmailAddress(
					SharedManager.getToken().getAccess_token(),
					SharedManager.getAccount().getCountry(),
					SharedManager.getAccount().getMobile(),
					new UnionServerManagerListener() {
						
						@Override
						public void onResponse(final Object response) {
							dismissLoadingDailog();
							// The JSON is parsed inside the posted runnable. If parsing fails,
							// foundEmail stays "" and the dialog still opens with an empty
							// message.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									String foundEmail = "";
									try {
										JSONObject jsonObject = new JSONObject((String) response);
										foundEmail = jsonObject.optString("email", "");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									showDialog(foundEmail);
								}
							});
						}
						
						@Override
						public void onErrorResponse(final String error) {
							dismissLoadingDailog();
							// Same single retry as in login(): the token is cleared and this
							// method re-runs, which fetches a new auth token and sets freshToken.
							if (("401".equals(error) || "501".equals(error)) && !freshToken){
								SharedManager.clearToken();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										requestUserEmail();
									}
								});
							}
							else if("502".equals(error)){
								new UnionServerManager().getRefreshToken(new UnionServerManagerListener() {
									
									@Override
									public void onResponse(Object response) {
										dismissLoadingDailog();
										try {
											JSONObject vJsonObject = new JSONObject((String) response);
											TokenVo tokenVo = new TokenVo(
													vJsonObject.optString("access_token", ""), 
													vJsonObject.optString("token_type", ""), 
													vJsonObject.optString("refresh_token", ""), 
													vJsonObject.optString("expires_in", ""));
											SharedManager.setToken(tokenVo);
											new Handler(Looper.getMainLooper()).post(new Runnable() {

												@Override
												public void run() {
													requestUserEmail();
												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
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
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											
											@Override
											public void run() {
												showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, error));
											}
										});
									}
								});
							}else{
								// Clears the guard after a final error, so a later lookup can
								// retry with a new token again.
								freshToken = false;
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										showDialog(UnionServerErrorData.getServerErrorCode(LoginActivity.this, error));
									}
								});	
							}
						}
					});
		}
	}
	
	
	
	// NOTI DIALOG
	private void showDialog(String pMessage) {
		// Closes any open dialog first, so only one notice is on screen and the field points to
		// the newest.
		if(mUnionDailog != null && mUnionDailog.isShowing()){
			mUnionDailog.dismiss();
			mUnionDailog = null;
		}
		mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this,pMessage, new OnClickListener() {
			public void onClick(View v) {
				mUnionDailog.dismiss();
			}
		});
		// Skips show() while the activity is finishing, for example after the login success path
		// has called finish().
		if (!isFinishing())
			mUnionDailog.show();
	}

	@Override
	public CharSequence getTopbarTitle() {
		return null;
	}

	@Override
	protected void onTopBarLeftClick(View view) {
		
	}

	@Override
	protected void onTopBarRightClick(View view) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the lookup popup's results are acted on. Every branch still passes the result on to
		// the superclass.
		switch (requestCode) {
		case TWOBUTTON_POPUP:
			switch (resultCode) {
			case TwoButtonPopup.RESULT_FIND_EMAIL:
				// Find email starts the server lookup, which ends in a dialog holding the email,
				// or an empty message.
				requestUserEmail();
				super.onActivityResult(requestCode, resultCode, data);
				break;
				
			case TwoButtonPopup.RESULT_RESET_PASSWORD:
				// Reset password opens a separate screen; this screen stays underneath, since it
				// does not call finish().
				Intent intent = new Intent(LoginActivity.this, PasswordResetPreActivity.class);
				startActivity(intent);
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default: 
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
			break;

		default: 
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}	
}
