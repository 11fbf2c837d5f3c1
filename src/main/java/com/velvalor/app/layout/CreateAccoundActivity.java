/*
 * Lets a user register an account by email and password, then sends them back to LoginActivity. A
 * tap on btnCreate runs the field checks in setListener and, if they all pass, calls
 * createAccount. createAccount calls itself again after each token step: with no access token it
 * fetches one, otherwise it sends the request, and on a 401/501 or 502 error it drops or refreshes
 * the stored token and tries again. The freshToken flag, set and reset by these callbacks, decides
 * whether a 401/501 is retried or shown. Messages appear through the two showDialog methods, which
 * keep the current dialog in mUnionDailog.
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

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;
import com.velvalor.app.web.UnionServerManager.UnionServerManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccoundActivity extends TobBarActivity {

	public static final String TAG = CreateAccoundActivity.class.getSimpleName();
	
	Button btnCreate,btnBack;

	EditText etEmail,etPassword,etVerifyPassword;
	
	/**
	 * Used only to toggle the soft keyboard when a required field is left empty.
	 */
	InputMethodManager imm;
    /**
     * The dialog last created by showDialog. The success listener in createAccount dismisses
     * through this field, so it must still hold that dialog when the user taps it.
     */
    private UnionDailog mUnionDailog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_accound);
        // The order matters: setListener dereferences the buttons, fields and imm, which initView
        // and initData assign.
        initView();
        initData();
        setListener();
    }

    @Override protected void onResume() {
        super.onResume();
        certi(this);
    }

    void initView() {
    	// set logo
        if (ManagerApplication.isVirdiApp()) {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        } else {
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

    void setListener(){
    	
    	// The checks run in order and stop at the first failure: empty email, bad email format,
    	// empty password, empty confirmation, mismatch. All values are trimmed, so "abc " and
    	// "abc" count as matching, and the trimmed password is what gets sent.
    	btnCreate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// 이메일 입력 확인
            	if("".equals(etEmail.getText().toString().trim())){
            		etEmail.requestFocus();
            		// An empty field gets focus and the keyboard is toggled instead of showing a
            		// dialog.
            		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
            		return;
            	}	
            	
            	// 이메일 형식 확인
            	if(!UnionUtil.isEmail(etEmail.getText().toString().trim())){
            		etEmail.requestFocus();
            		showDialog(getString(R.string.msg_invalidEmailFormat));
            		return;
            	}
            	
            	// 비밀번호 입력 확인
            	if("".equals(etPassword.getText().toString().trim())){
            		etPassword.requestFocus();
            		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
            		return;
            	}	
            	
            	// 비밀번호 확인 입력 확인
            	if("".equals(etVerifyPassword.getText().toString().trim())){
            		etVerifyPassword.requestFocus();
            		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
            		return;
            	}
            	
            	// 비밀번호, 비밀번호 확인 일치 확인
            	if(!etPassword.getText().toString().trim().equals(etVerifyPassword.getText().toString().trim())){
            		showDialog(getString(R.string.msg_noMatchPassword));
            		return;
            	}
            	
            	createAccount();
            }
        });
    	
    	// The on-screen back button does the same as system back, which leads to LoginActivity.
    	btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            onBackPressed();
			}
		});
    }
 
    /**
     * The access token is read from ManagerApplication on every call, so a retry after setToken or
     * clearToken can take the other branch. For example, with an empty token the first call
     * fetches one, stores it and sets freshToken, and the posted second call then sends
     * requestCreateAccount.
     */
    private void createAccount(){
    	showNetworkLoading(); // loading presentation
    	
    	if( "".equals(ManagerApplication.getToken().getAccess_token())){
    		// no access token yet
    		new UnionServerManager().getAuthToken(new UnionServerManagerListener() { 
				
				@Override public void onResponse(Object response) {
					dismissLoadingDailog(); // dismiss loading presentation
					try{
						// The response is read as a JSON string. Other missing fields become empty
						// strings through optString; a missing access_token or a parse failure is
						// shown as error code "-1".
						JSONObject data = new JSONObject((String)response);
						ManagerApplication.setToken(new TokenVo(data.getString("access_token"),
																data.optString("token_type", ""),
																data.optString("refresh_token", ""),
																data.optString("expires_in", "")));
						// Marks the token as just fetched, so a 401/501 on the request that
						// follows is shown rather than cleared and fetched again.
						freshToken = true;
						// The retry is posted to the main looper, so it runs on the main thread
						// whichever thread the listener was called on. It re-reads the stored
						// token, which is normally non-empty by now.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {	
                            	// auth token ok, request again
                            	createAccount();
                            }
                        });
					}catch(JSONException e){
						e.printStackTrace();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                            	showDialog(UnionServerErrorData.getServerErrorCode(CreateAccoundActivity.this, "-1"));
                            }
                        });
					}
				}
				
				@Override public void onErrorResponse(final String error) {
					dismissLoadingDailog(); // dismiss loading presentation
					new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                        	showDialog(UnionServerErrorData.getServerErrorCode(CreateAccoundActivity.this, error));
                        }
                    });
				}
			});
    	}else{
    		// Email and password come from the trimmed fields; country and mobile come from the
    		// stored account.
    		new UnionServerManager().requestCreateAccount(ManagerApplication.getToken().getAccess_token(), 
    												etEmail.getText().toString().trim(),
    												etPassword.getText().toString().trim(),  
    												ManagerApplication.getAccount().getCountry(), 
    												ManagerApplication.getAccount().getMobile(), 
    												new UnionServerManagerListener() {
				@Override public void onResponse(Object response) {
					dismissLoadingDailog(); // dismiss loading presentation
					new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            // The success dialog gets its own listener. That listener dismisses
                            // the dialog, opens LoginActivity with CLEAR_TOP and finishes this
                            // screen.
                            showDialog(getResources().getString(R.string.msg_userRegistrationSuccess),new View.OnClickListener() {
							
								@Override
								public void onClick(View v) {
                                    mUnionDailog.dismiss();
                                    Intent intent = new Intent(CreateAccoundActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
								}
							});

                        }
                    });
				}
				
				@Override public void onErrorResponse(final String error) {
					dismissLoadingDailog(); // dismiss loading presentation
					// For 401 or 501 the stored token is dropped, so the retry goes through the
					// fetch-token branch, unless that token was just fetched: then it is shown.
					if(("401".equals(error) || "501".equals(error)) && !freshToken){
						// unauthorized user
						ManagerApplication.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                            	createAccount();
                            }
                        });
					}else if("502".equals(error)){
						// On 502 the token is refreshed and the request is retried. The loading
						// view was already dismissed above, so none shows during the refresh.
						new UnionServerManager().getRefreshToken(new UnionServerManagerListener() {
							
							@Override public void onResponse(Object response) {
								dismissLoadingDailog(); // dismiss loading presentation
								try{
									JSONObject data = new JSONObject((String)response);
									// Unlike the auth-token branch, a missing access_token becomes
									// "" here. The posted createAccount then sees an empty token
									// and fetches a new one instead of sending the request.
									ManagerApplication.setToken(new TokenVo(data.optString("access_token", ""),
                                                                            data.optString("token_type", ""),
                                                                            data.optString("refresh_token", ""),
                                                                            data.optString("expires_in", "")));
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override public void run() {
                                        	// refresh token ok, request again
                                            createAccount();
                                        }
                                    });
								}catch(JSONException e){
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override public void run() {
                                        	showDialog(UnionServerErrorData.getServerErrorCode(CreateAccoundActivity.this, "-1"));
                                        }
                                    });
								}
							}
							
							@Override public void onErrorResponse(final String error) {
								dismissLoadingDailog(); // dismiss loading presentation
								new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override public void run() {
                                    	showDialog(UnionServerErrorData.getServerErrorCode(CreateAccoundActivity.this, error));
                                    }
                                });
							}
						});
					} else{
						// Any other error, including a 401/501 that follows a fresh token, resets
						// freshToken, so a later attempt may clear a stored token again. The error
						// code is mapped to a message for display.
						freshToken = false;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                            	showDialog(UnionServerErrorData.getServerErrorCode(CreateAccoundActivity.this, error));
                            }
                        });
					}
				}
			});	
    		
    	}
    }
    
    /**
     * Dismisses and drops any dialog still showing, then builds a new one whose button only
     * dismisses it. Showing is skipped while the activity is finishing.
     */
    private void showDialog(String strMsg) {
    	if(mUnionDailog != null && mUnionDailog.isShowing()){
    		mUnionDailog.dismiss();
    		mUnionDailog = null;
    	}
    	
    	mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, strMsg, new View.OnClickListener() {
            @Override public void onClick(View v) {
            	mUnionDailog.dismiss();
            }
        });
    	
        if (!isFinishing()) {
        	mUnionDailog.show();
        }
    }
    /**
     * Unlike the one-argument form, this does not dismiss an earlier dialog. The caller's listener
     * must dismiss this one itself.
     */
    private void showDialog(String strMsg, OnClickListener onclickListener) {
        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, strMsg, onclickListener);

        if (!isFinishing()) {
            mUnionDailog.show();
        }
    }

    /**
     * The top bar callbacks do nothing and the title is null; this screen uses its own back
     * button.
     */
    @Override protected void onTopBarLeftClick(View v) {
    }

    @Override protected void onTopBarRightClick(View v) {
    }

    @Override public CharSequence getTopbarTitle() {
        return null;
    }

    /**
     * Back does not pop the stack. It starts LoginActivity with CLEAR_TOP and finishes, so both
     * buttons lead to the same place.
     */
    @Override public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
