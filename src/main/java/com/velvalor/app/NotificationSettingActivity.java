/*
 * Shows a checkbox screen that turns push notifications on or off for the signed-in account and
 * keeps the stored push state in step with the server. Ticking the box gets a GCM registration id
 * on a background task and hands it to setToken, while unticking sends PUSH_DISABLE instead.
 * setToken makes sure an access token exists and posts the push token with the account's country
 * and mobile. On auth errors it fetches or refreshes the token and calls itself again on the main
 * looper. Failure paths show an error dialog and reapply the stored state to the checkbox, so the
 * box stays changed only after the server accepts the change.
 */
package com.velvalor.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends TobBarActivity {
    public static final String TAG = "NotificationSettingActivity";
    /**
     * Sent to the server in place of a registration id to switch push off; the success callback
     * compares against it to decide whether to save push state 1 or 2.
     */
    static final String PUSH_DISABLE = "9999";
    CheckBox ckbPush;
    Button btnBack;

    /**
     * Set in setPush before registerInBackground reads it, so it is null until the user first
     * toggles the box.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Retry/cancel dialog shown when GCM registration gives no id; it is kept so that a repeated
     * failure replaces the dialog still open.
     */
    private UnionDailog resultDialog;
    /**
     * Error dialog managed by showDialog.
     */
    private UnionDailog mUnionDailog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        initContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back, after certi, so the checkbox is re-read from
        // SharedManager; error paths below also call onResume directly to undo a failed toggle.
        certi(this);
        setEventAction();
    }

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

    void initContentView() {
        ckbPush = findViewById(R.id.ckbPush);
        btnBack = findViewById(R.id.btn_back);
    }

    /**
     * Rebinds the logo and the checkbox from stored settings; it can be called repeatedly, since
     * each call replaces the listeners instead of adding to them.
     */
    void setEventAction() {
        if (SharedManager.isVirdiApp()) {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        } else {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
        }
        // The listener is removed before setChecked so that restoring the stored state does not
        // start a server request; any push state other than 1 (such as 2 after disabling) shows
        // the box unchecked.
        ckbPush.setOnCheckedChangeListener(null);
        if (SharedManager.getPushState() == 1) {
            ckbPush.setChecked(true);
        } else {
            ckbPush.setChecked(false);
        }
        ckbPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setPush(true);
                } else {
                    setPush(false);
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
     * Entry point from the checkbox; the GCM instance is fetched here so the background task has
     * it before it starts.
     */
    void setPush(boolean enable) {
        gcm = GoogleCloudMessaging.getInstance(this);
        if (enable) {
            registerInBackground();
        } else {
            setToken(PUSH_DISABLE);
        }
    }

    /**
     * Each call shows the loading indicator and each callback dismisses it, so a retry that
     * re-enters this method shows it again. An empty stored access token sends the flow through
     * getAuthToken first, and the stored token is then used for the push request.
     */
    void setToken(final String pushToken) {
        showNetworkLoading();
        if ("".equals(SharedManager.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        // access_token is read with getString, so a reply without it raises
                        // JSONException and lands in the error-dialog branch; the other fields
                        // default to empty strings.
                        JSONObject vJsonObject = new JSONObject((String) response);
                        TokenVo tokenVo =
                                new TokenVo(vJsonObject.getString("access_token"),
                                        vJsonObject.optString("token_type", ""),
                                        vJsonObject.optString("refresh_token", ""),
                                        vJsonObject.optString("expires_in", ""));
                        SharedManager.setToken(tokenVo);
                        // Marks that the token was just issued, so a following 401 or 501 is not
                        // answered by clearing the token and fetching again. Example: fetch →
                        // freshToken true → push request returns 401 → else branch shows the error
                        // and resets freshToken to false, ending the loop.
                        freshToken = true;
                        // The re-entry into setToken, which updates views, is posted so that it
                        // runs on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setToken(pushToken);
                            }
                        });
                    } catch (JSONException _ex) {
                        _ex.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, "-1"));
                                // After an error the checkbox is set back to the saved push state.
                                setEventAction();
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
                            showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, error));
                            setEventAction();
                        }
                    });
                }
            });
        } else {
            // Sends the fixed string "ADR" with the account's country, the mobile number and
            // either the registration id or PUSH_DISABLE.
            new UnionServerManager().requestRegPush2(
                    SharedManager.getToken().getAccess_token(),
                    SharedManager.getAccount().getCountry(),
                    SharedManager.getAccount().getMobile(),
                    "ADR",
                    pushToken,
                    new UnionServerManager.UnionServerManagerListener() {
                        @Override
                        public void onResponse(Object response) {
                            dismissLoadingDailog();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The box already shows this state after the user's tap, so
                                    // setChecked triggers no listener call; the saved 1 or 2 is
                                    // what setEventAction reads later.
                                    if (!PUSH_DISABLE.equals(pushToken)) {// 푸시 등록인 경우
                                        SharedManager.setPushState(1);
                                        ckbPush.setChecked(true);
                                    } else {// 푸시 미사용
                                        SharedManager.setPushState(2);
                                        ckbPush.setChecked(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onErrorResponse(final String error) {
                            dismissLoadingDailog();
                            // After the stored token is cleared, the call restarts from the top,
                            // where the empty-access-token check decides whether a new token is
                            // fetched.
                            if (("401".equals(error) || "501".equals(error)) && !freshToken) {// 없는
                                                                             // 토큰
                                                                             // 처리
                                SharedManager.clearToken();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setToken(pushToken);
                                    }
                                });
                            } else if ("502".equals(error)) {// 토큰 만료 처리
                                // For 502 the token is refreshed and the push request retried;
                                // access_token is read with optString here, so a reply without it
                                // stores an empty token and the retry goes through getAuthToken.
                                new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        dismissLoadingDailog();
                                        try {
                                            JSONObject vJsonObject = new JSONObject((String) response);
                                            TokenVo tokenVo =
                                                    new TokenVo(vJsonObject.optString("access_token", ""),
                                                            vJsonObject.optString("token_type", ""),
                                                            vJsonObject.optString("refresh_token", ""),
                                                            vJsonObject.optString("expires_in", ""));
                                            SharedManager.setToken(tokenVo);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setToken(pushToken);
                                                }
                                            });
                                        } catch (JSONException _ex) {
                                            _ex.printStackTrace();
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, "-1"));
                                                    setEventAction();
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
                                                showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, error));
                                                setEventAction();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Any other error ends the retry chain: freshToken is reset for
                                // the next attempt and onResume is rerun to restore the checkbox.
                                freshToken = false;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(NotificationSettingActivity.this, error));
                                        onResume();
                                    }
                                });
                            }
                        }
                    });
        }
    }


    /**
     * Replaces any open error dialog rather than stacking a second one, and skips show when the
     * activity is finishing, since the dialog would have no window to attach to.
     */
    private void showDialog(String pMessage) {
        if (mUnionDailog != null && mUnionDailog
                .isShowing()) //each time different message we have to reset unionDialog again
        {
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
     * Registers with GCM off the main thread and sends the id to the server,
     * or offers a retry when registration fails.
     */
    private void registerInBackground() {
        // GCM register blocks, so it runs in doInBackground; onPostExecute then acts on the UI
        // thread with either the id or an empty string.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String regid = "";
                try {
                    // The sender id is chosen by app variant, matching the logo choice in
                    // setEventAction.
                    if (SharedManager.isVirdiApp()) {
                        regid = gcm.register("YOUR_GCM_SENDER_ID_V");
                    } else {
                        regid = gcm.register("YOUR_GCM_SENDER_ID_N");
                    }

                    // A null or empty id is turned into an exception so that these failures end in
                    // the same empty-string result checked in onPostExecute.
                    if (regid == null || "".equals(regid)) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    regid = "";
                    ex.printStackTrace();
                }
                return regid;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.e(TAG, "PUSH id : " + msg);

                // Empty means registration failed. The user can retry, which starts a new task, or
                // cancel, which reruns onResume to put the checkbox back to the saved state.
                if ("".equals(msg)) {
                    if (resultDialog != null && resultDialog.isShowing()) {
                        resultDialog.dismiss();
                        resultDialog = null;
                    }
                    resultDialog =
                            UnionDialogUtil.getNotiTwoButtonUnionDialog(NotificationSettingActivity.this,
                                    getString(R.string.msg_push_register), null);
                    resultDialog.setLeftButton(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registerInBackground();
                            resultDialog.dismiss();
                        }
                    });
                    resultDialog.setRigntButton(getString(R.string.cancle), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismiss();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onResume();
                                }
                            });
                        }
                    });
                    resultDialog.show();
                } else {
                    // A real id goes to setToken, the same path the disable case uses.
                    setToken(msg);
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
