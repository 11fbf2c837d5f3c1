/*
 * Lets a user choose a new password for the user number passed in the launching intent. The
 * confirm button checks that both fields are filled and match after trimming, then calls
 * requestChangePassword. That method sends the change with the stored access token, or first
 * fetches a token and calls itself again when none is stored. A 401 or 501 clears the token and
 * retries unless freshToken is set. A 502 refreshes the token and retries, and any other error
 * shows a notice through showDialog. Success opens LoginActivity and finishes this screen, and
 * each retry or error notice raised inside a server callback is posted to the main looper.
 */
package com.velvalor.app.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public class PasswordResetPostActivity extends TobBarActivity {
    //#고객으로부터 메일인증을 받고 패스워드를 초기화 시키는 화면입니다.

    EditText etPassword, etVerifyPassword;
    Button btnOk, btnBack;
    UnionDailog mUnionDailog;
    InputMethodManager imm;

    /**
     * User number read from the intent in initData and sent with the new password by
     * requestChangePassword.
     */
    String userno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset_post);


        // initView must run before setListener, because the listeners are attached to the buttons
        // it looks up, and initData must run before any click, because the click handler uses imm
        // and userno.
        initView();
        initData();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        certi(this);
    }

    //초기화
    void initView() {
        // The logo drawable depends only on ManagerApplication.isVirdiApp(); both branches use the
        // same ImageView id.
        if (ManagerApplication.isVirdiApp()) {
            ImageView ivLogo = findViewById(R.id.ivLogo);
            ivLogo.setBackgroundResource(R.drawable.logo_v);
        } else {
            ImageView ivLogo = findViewById(R.id.ivLogo);
            ivLogo.setBackgroundResource(R.drawable.logo_n);
        }
        etPassword = findViewById(R.id.etPassword);
        etVerifyPassword = findViewById(R.id.etVerifyPassword);
        btnOk = findViewById(R.id.btnOk);
        btnBack = findViewById(R.id.btn_back);
    }

    //초기 데이타 설정
    void initData() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The default means userno is "-1" when the extras bundle has no "userno" key.
        userno = getIntent().getExtras().getString("userno", "-1");
    }

    //이벤트 설정
    void setListener() {
        // 확인 클릭
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: an empty new password,
                // then an empty confirmation, then a mismatch, and only then the server request.
                // Comparison is on trimmed text, so " abc1 " and "abc1" count as equal, and the
                // trimmed value is what gets sent.
                if ("".equals(etPassword.getText().toString().trim())) {//새패스워드 입력 여부 확인
                    etPassword.requestFocus();
                    // After moving focus to the empty field, this asks the input method to toggle
                    // the soft keyboard rather than only show it.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else if ("".equals(etVerifyPassword.getText().toString().trim())) {//패스워드 입력 확인 여부 확인
                    etVerifyPassword.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else if (!etPassword.getText().toString().trim().equals(etVerifyPassword.getText().toString().trim())) {//패스워드와 확인이 일치하지 않습니다.
                    showDialog(getString(R.string.msg_noMatchPassword));
                } else {
                    requestChangePassword();
                }
            }
        });
        //돌아가기
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    //패스워드 변경 서버에 요청
    private void requestChangePassword() {
        // The loading indicator shown here is dismissed by every callback below before it retries
        // or reports. Each retry calls this method again and so shows it anew.
        showNetworkLoading();
        // An empty access token counts as no token. In that case one is fetched and stored first,
        // and this method runs again to take the else branch with it.
        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object result) {
                    //요약 : 토큰을 요청해 성공하면 다시 패스워드 변경 요청 함수를 호출, 실패하면 실패를 띄운다.
                    dismissLoadingDailog();

                    try {
                        // Fields missing from the token response become empty strings, except
                        // access_token: without it the parse fails and "-1" is shown.
                        JSONObject jsonObject = new JSONObject((String) result);
                        TokenVo tokenVo = new TokenVo(
                                jsonObject.getString("access_token")
                                , jsonObject.optString("token_type", "")
                                , jsonObject.optString("refresh_token", "")
                                , jsonObject.optString("expires_in", ""));
                        ManagerApplication.setToken(tokenVo);
                        // Marks the stored token as newly issued. If the retry then fails with 401
                        // or 501, the error is shown instead of the token being cleared and
                        // fetched again.
                        freshToken = true;
                        // Posting to the main looper makes the retry run on the main thread,
                        // whichever thread delivered this callback.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestChangePassword();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A token response that cannot be parsed is reported with the
                                // local code "-1", which UnionServerErrorData turns into the
                                // message text.
                                showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {
            // The request carries the current access token, the user number from the intent and
            // the trimmed new password.
            new UnionServerManager().requestPasswordChange(ManagerApplication.getToken().getAccess_token(), this.userno, this.etPassword.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object result) {
                    dismissLoadingDailog();
                    // 로그인 화면으로 이동
                    Intent intent = new Intent(PasswordResetPostActivity.this, LoginActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, a LoginActivity already in the task is brought
                    // forward and the activities above it are removed. finish() then also closes
                    // this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();
                    //요약 : Access Token 오류시 토큰을 초기화하고 다시 요청한다.
                    if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                        ManagerApplication.clearToken();
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestChangePassword();
                            }
                        });
                    } else if ("502".equals(errorCode)) {
                        //Refresh Token으로 토큰을 갱신한 뒤 다시 요청한다.
                        // 502: fetch a token through the refresh call, store it, then repeat the
                        // password change with it.
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object result) {
                                //요약 : 리프레시토큰을 요청해 성공하면 다시 패스워드 변경 요청 함수를 호출, 실패하면 실패를 띄운다.
                                dismissLoadingDailog();
                                try {
                                    JSONObject jsonObject = new JSONObject((String) result);
                                    // Unlike the token fetch above, this parse reads access_token
                                    // with optString. A missing access_token therefore becomes an
                                    // empty string here instead of raising JSONException.
                                    TokenVo tokenVo = new TokenVo(
                                            jsonObject.optString("access_token", "")
                                            , jsonObject.optString("token_type", "")
                                            , jsonObject.optString("refresh_token", "")
                                            , jsonObject.optString("expires_in", ""));
                                    ManagerApplication.setToken(tokenVo);
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestChangePassword();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, "-1"));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(String errorCode) {
                                dismissLoadingDailog();
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, errorCode));
                                    }
                                });
                            }
                        });
                    } else {
                        // Clearing the guard lets the next attempt started by the user clear and
                        // refetch the token again on a 401 or 501. The 502 path leaves freshToken
                        // unchanged.
                        freshToken = false;
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPostActivity.this, errorCode));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Keeps at most one notice dialog from this method on screen by dismissing a visible one
     * before building the next. The dialog's button only dismisses it.
     */
    private void showDialog(String msg) {
        if (mUnionDailog != null && mUnionDailog.isShowing()) {
            mUnionDailog.dismiss();
            mUnionDailog = null;
        }
        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUnionDailog.dismiss();
            }
        });
        // The dialog is built but not shown while the activity is finishing, so no dialog is
        // attached to a window that is closing.
        if (!isFinishing()) {
            mUnionDailog.show();
        }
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
