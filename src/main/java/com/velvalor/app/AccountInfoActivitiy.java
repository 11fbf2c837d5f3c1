/*
 * Shows the signed-in account's email and lets the user delete every mobile key stored for that
 * account on the server, after re-entering the password. The delete button opens a password
 * dialog, and a match starts requestDeleteAllKey. That method first fetches an access token if the
 * stored one is empty, then sends the delete request, and on success also deletes the local mobile
 * keys. Token errors lead to a fresh or refreshed token and a retry, with the freshToken flag
 * limiting the 401/501 retry. The single mUnionDailog field holds the password dialog and, in
 * turn, every result dialog, so showDialog replaces whatever is on screen.
 */
package com.velvalor.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoActivitiy extends TobBarActivity {
    public static final String TAG= "AccountInfoActivitiy";
    //Views
    TextView tvEmail;
    Button btnDelServerData;
    Button btnBack;

    //Class
    UnionDailog mUnionDailog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_activitiy);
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
        // The logo resource depends on which app variant SharedManager reports.
        if(SharedManager.isVirdiApp()) findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        else findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
        tvEmail = findViewById(R.id.tvEmail);
        btnDelServerData = findViewById(R.id.btnDelServerData);
        btnBack = findViewById(R.id.btn_back);
    }
    void initData(){
        // Runs after initView, because tvEmail is only bound there; the email comes from the
        // stored account, not from the server.
        tvEmail.setText(SharedManager.getAccount().getEmail());
    }
    void setListener(){
        btnDelServerData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyPassword();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountInfoActivitiy.this.onBackPressed();
            }
        });
    }

    /**
     * The entered password is compared with the stored account password, and the save flag passed
     * to the listener is not used. On a match the password dialog stays open until the request
     * finishes; on a mismatch it is closed and msg_102 is shown instead.
     */
    private void verifyPassword(){
        mUnionDailog = UnionDialogUtil.getPasswordUnionDialog(this, new UnionDailog.UnionDialogLoginListener() {
            @Override
            public void onUnionDialogLoginListener(String pPassword, boolean pIsSave) {
                // The stored account must have a non-null password, because equals is called on
                // it.
                if(SharedManager.getAccount().getPassword().equals(pPassword)){
                    requestDeleteAllKey();
                }else{
                    mUnionDailog.dismiss();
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
     * Calls itself to retry, always posted to the main looper. Example with a stale token: the
     * delete gets 401, the token is cleared and the call repeats; the empty token leads to
     * getAuthToken, which sets freshToken; a second 401 then falls through to the error branch.
     */
    private void requestDeleteAllKey() {
        showNetworkLoading();
        // With no access token there is nothing to send, so a token is fetched first and the
        // method is called again to take the delete branch.
        if("".equals(SharedManager.getToken().getAccess_token())){
            UnionServerManager vAuthTokenManager =  new UnionServerManager();
            vAuthTokenManager.getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject vJsonObject = new JSONObject((String)response);
                        // Other missing fields are stored as empty strings. A reply without an
                        // access_token fails the parse and is reported as "-1".
                        TokenVo vTokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
                        SharedManager.setToken(vTokenVo);
                        // Marks the token as newly issued, so a 401 or 501 on the next delete
                        // shows an error instead of clearing the token and fetching another in a
                        // loop.
                        freshToken = true;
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
                                showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this,"-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, error));
                        }
                    });

                }
            });
        }else {
            // The delete request is sent with the current access token and the account's user
            // number.
            new UnionServerManager().requestDeleteAllKey(SharedManager.getToken().getAccess_token(), SharedManager.getAccount().getUserno(), new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    mUnionDailog.dismiss();
                    // Local keys are deleted only after the server confirms, so a failed request
                    // leaves both copies unchanged.
                    SharedManager.getMobileKeyDBHelper().deleteAllMobileKey(true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getResources().getString(R.string.msg_deleteKeySuccess));
                        }
                    });

                }

                @Override
                public void onErrorResponse(String error) {
                    dismissLoadingDailog();
                    // 401 or 501 with an older token: clearing it makes the retry go through the
                    // fetch branch at the top.
                    if (("401".equals(error) || "501".equals(error)) && !freshToken) {
                        SharedManager.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestDeleteAllKey();
                            }
                        });
                    } else if ("502".equals(error)) {
                        // On 502 the token is refreshed rather than fetched again. Unlike the
                        // fetch branch, a reply without access_token is stored as an empty token,
                        // so the retry then falls back to getAuthToken.
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissLoadingDailog();
                                try {
                                    JSONObject vJsonObject = new JSONObject((String) response);
                                    TokenVo vTokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
                                    SharedManager.setToken(vTokenVo);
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
                                            showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this,"-1"));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, error));
                                    }
                                });

                            }
                        });
                    } else {
                        // Resetting the flag lets a later attempt clear and refetch the token once
                        // more.
                        freshToken = false;
                        //Server Error
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The password dialog is closed before the error is shown. A
                                // refusal after a fresh token also ends here.
                                mUnionDailog.dismiss();
                                showDialog(UnionServerErrorData.getServerErrorCode(AccountInfoActivitiy.this, error));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Top bar callbacks do nothing here; back navigation goes through btnBack.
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

    /**
     * Any dialog on screen, including the password dialog, is closed and replaced by a notice that
     * closes itself on click.
     */
    private void showDialog(String pMessage){
        if(mUnionDailog != null && mUnionDailog.isShowing()){
            mUnionDailog.dismiss();
            mUnionDailog = null;
        }

        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(AccountInfoActivitiy.this, pMessage, new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mUnionDailog.dismiss();
            }
        });

        // Skipping show while the activity is finishing avoids attaching a dialog to a window that
        // is going away.
        if(!isFinishing()) {
            mUnionDailog.show();
        }
    }
}
