/*
 * Collects an email address and asks the server to send a verification mail used to reset a
 * forgotten password. The send button rejects an empty or badly formatted address, then calls
 * requestSendEmail. That method sends the request with the stored access token, or first fetches a
 * token and calls itself again when none is stored. A 401 or 501 clears the token and retries
 * unless freshToken is set. A 502 refreshes the token and retries, and any other error shows a
 * notice through showDialog. On success it opens MailCertificationActivity with the address, and
 * each retry or error notice from a server callback is posted to the main looper.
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
import com.velvalor.app.util.UnionUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

//#1 패스워드분실에 의하여 패스워드를 초기화 시키기 위해 첫번째 화면입니다.
// 패스워드 초기화를 위해 이메일을 입력받습니다.
public class PasswordResetPreActivity extends TobBarActivity {
    /**
     * Class tag string, sent as the "preActivity" extra. Logging in this class goes through Trace.
     */
    public static final String TAG = "PasswordResetPreActivity";

    /**
     * View references filled by initView; imm is filled by initData and used to raise the keyboard
     * on an empty field.
     */
    EditText etEmailAddress;
    Button btnRequestEmail, btnBack;
    UnionDailog mUnionDailog;
    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset_pre);
        // The order matters: setListener attaches click handlers to the buttons initView finds,
        // and those handlers rely on imm from initData.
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
        // Only the logo resource differs between the two app variants chosen by
        // ManagerApplication.isVirdiApp().
        if (ManagerApplication.isVirdiApp()) {
            ImageView ivLogo = findViewById(R.id.ivLogo);
            ivLogo.setBackgroundResource(R.drawable.logo_v);
        } else {
            ImageView ivLogo = findViewById(R.id.ivLogo);
            ivLogo.setBackgroundResource(R.drawable.logo_n);
        }
        etEmailAddress = findViewById(R.id.etEmailAddress);
        btnRequestEmail = findViewById(R.id.btnRequestEmail);
        btnBack = findViewById(R.id.btn_back);
    }

    //초기 데이타 설정
    void initData() {
        // Only the input method manager is prepared here; this screen reads no intent extras.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //이벤트 설정
    void setListener() {
        btnRequestEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty trimmed address only moves focus and raises the keyboard. An address
                // that UnionUtil.isEmail rejects also gets a notice. Only an address that passes
                // both checks reaches the server.
                if ("".equals(etEmailAddress.getText().toString().trim())) {//이메일 미입력
                    etEmailAddress.requestFocus();
                    // This toggles the soft keyboard after moving focus to the empty field, rather
                    // than only showing it.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else if (!UnionUtil.isEmail(etEmailAddress.getText().toString().trim())) {//이메일 포멧 불일치
                    //잘못된 이메일 주소를 입력하셨습니다.
                    etEmailAddress.requestFocus();
                    // The invalid-format notice is shown and no request is sent; the focus set
                    // just above lets the user correct the address directly.
                    showDialog(getString(R.string.msg_invalidEmailFormat));
                } else {    //서버에 이메일 주소를 통한 인증메일 전송 요청
                    requestSendEmail();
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

    //Password 변경을 위하여 등록한 이메일 주소에 인증메일을 전송한다.
    void requestSendEmail() {
        // Each callback below dismisses this loading indicator before retrying or reporting, and
        // each retry shows it again by re-entering this method.
        showNetworkLoading();
        // An empty access token counts as no token. One is fetched and stored first, and this
        // method runs again to take the else branch.
        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object result) {
                    //요약 : 토큰을 요청해 성공하면 다시 인증메일 전송 요청 함수를 호출, 실패하면 실패를 띄운다.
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
                        // Flags the token as newly issued. A 401 or 501 on the retry is then
                        // reported instead of clearing this token and fetching another.
                        freshToken = true;
                        // The retry is posted to the main looper so it and its UI work run on the
                        // main thread, whichever thread delivered this callback.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestSendEmail();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A token response that fails to parse is reported with the local
                                // code "-1", which UnionServerErrorData turns into the shown
                                // message.
                                showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, "-1"));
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
                            showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {
            // The trimmed address is sent with the current access token, the same trimmed form
            // that passed validation.
            new UnionServerManager().requestPasswordChangeEmail(ManagerApplication.getToken().getAccess_token(),
                    this.etEmailAddress.getText().toString().trim(),
                    new UnionServerManager.UnionServerManagerListener() {
                        @Override
                        public void onResponse(Object result) {
                            dismissLoadingDailog();
                            // 이메일 인증요청 화면으로 이동
                            Intent intent = new Intent(PasswordResetPreActivity.this, MailCertificationActivity.class);
                            // The next screen gets this class tag and the address as extras. This
                            // activity is not finished, so it stays below the verification screen
                            // in the back stack.
                            intent.putExtra("preActivity", TAG);
                            intent.putExtra("email", PasswordResetPreActivity.this.etEmailAddress.getText().toString().trim());
                            startActivity(intent);
                        }

                        @Override
                        public void onErrorResponse(String errorCode) {
                            dismissLoadingDailog();
                            //요약 : 엑세스토큰에 문제 발생시 토큰을 초기화하고 다시 함수를 호출 한다.
                            if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                                ManagerApplication.clearToken();
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestSendEmail();
                                    }
                                });
                            } else if ("502".equals(errorCode)) {
                                //Refresh Token으로 토큰을 갱신한 뒤 다시 요청한다.

                                new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                                    @Override
                                    public void onResponse(Object result) {
                                        //요약 : 리프레시토큰을 요청해 성공하면 다시 인증메일 전송 요청 함수를 호출, 실패하면 실패를 띄운다.
                                        dismissLoadingDailog();
                                        try {
                                            JSONObject jsonObject = new JSONObject((String) result);
                                            // Here every field, access_token included, is read
                                            // with optString. A missing access_token is stored as
                                            // an empty string instead of being reported as a parse
                                            // failure.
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
                                                    requestSendEmail();
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Handler mHandler = new Handler(Looper.getMainLooper());
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, "-1"));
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
                                                showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, errorCode));
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Resetting the guard lets the next attempt the user starts clear
                                // and refetch the token again on a 401 or 501. The 502 path does
                                // not touch freshToken.
                                freshToken = false;
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(PasswordResetPreActivity.this, errorCode));
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Dismisses a visible notice before building the next, so only one dialog from this method is
     * on screen. The dialog's button simply dismisses it.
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
        // A finishing activity builds the dialog but does not show it, so nothing is attached to a
        // window that is closing.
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
