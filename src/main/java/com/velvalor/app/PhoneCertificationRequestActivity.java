/*
 * Walks a user through phone verification in stages tracked by the step field. At step 0 the user
 * enters a country code and phone number and the server is asked to send an SMS code. At step 1
 * the user enters that code and it is submitted. On success, step 2 shows a panel offering login,
 * account creation or skipping. Both server calls first make sure an access token exists, fetching
 * one and re-entering themselves when it is empty, and they recover from 401/501 and 502 errors by
 * clearing or refreshing the token. countryCode and phoneNumber are captured at step 0 and reused
 * by every later request, and while the screen is resumed, phoneHandler lets SMSReceiver fill in
 * the code field.
 */
package com.velvalor.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.util.AccountVo;
import com.velvalor.app.util.CountryData;
import com.velvalor.app.util.CountryDataDBHelper;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCertificationRequestActivity extends TobBarActivity {

    public static final String TAG = "PhoneCertificationRequestActivity";
    /**
     * Request code passed to startActivityForResult for CountryListActivity; onActivityResult only
     * reads the CountryData extra when a result arrives with this code and RESULT_OK.
     */
    public static final int GET_COUNTRY_CODE = 200;

    /**
     * Dialing code kept without '+' or spaces, e.g. a picked phone code of '1 684' is stored as
     * '1684'. It starts empty, and setCountryCode falls back to '1' when no SIM match fills it.
     */
    private String countryCode = "";
    /**
     * Number captured when the SMS is requested at step 0, possibly with a leading '0' added; the
     * verification request and the saved AccountVo reuse it rather than re-reading the field.
     */
    private String phoneNumber = "";
    /**
     * Holds the step 1 and step 2 inputs; it is made non-clickable and disabled once verification
     * succeeds.
     */
    RelativeLayout rlStep12;
    Button btnLogin;
    Button btnSkip;
    Button btnCreateAccount;
    Button btnBack;
    //Step1
    Button btnCountryCode;
    EditText etPhoneNumber;
    TextView tvStep1Msg;
    Button btnSendSMS;
    //Step2
    TextView tvStep2Msg;
    EditText etCertificationNumber;
    TextView tvStep2BtnReSend;
    //Step3
    RelativeLayout rlStep3;

    InputMethodManager imm;
    /**
     * Current stage: 0 before an SMS has been accepted, 1 after the server accepted the SMS
     * request, 2 after verification succeeded. The send button, the SMS success callback and
     * onBackPressed all branch on it.
     */
    int step = 0;
    /**
     * Created during field initialisation on the UI thread, so runnables posted to it update views
     * on that thread, like the main-looper handlers created in the callbacks.
     */
    Handler mHandler = new Handler();

    /**
     * The single notice dialog kept at a time; showDialog dismisses a showing one before building
     * the next.
     */
    private UnionDailog mUnionDailog;

    /**
     * Request code for the permission batch asked for in initData; onRequestPermissionsResult
     * matches on it.
     */
    private static final int PERMISSION_PHONE_STATE_AND_SMS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData and setListener, because both use the views it looks
        // up; setCountryCode writes to btnCountryCode.
        setContentView(R.layout.activity_phone_certification_request);
        initView();
        initData();
        setListener();

    }

    /**
     * Both top-bar hooks are empty and the title is null, so navigation on this screen goes
     * through btnBack and onBackPressed.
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

    @Override
    protected void onResume() {
        super.onResume();
        // An SMS code is only delivered to this screen while it is resumed; onPause removes the
        // registration.
        SMSReceiver.setphoneHandler(phoneHandler);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the receiver stops posting into this activity's handler
        // once it is paused.
        SMSReceiver.setphoneHandler(null);
        super.onPause();
    }

    void initView() {
        // The logo drawable depends on SharedManager.isVirdiApp(); the rest of the screen is
        // identical either way.
        if (SharedManager.isVirdiApp()) {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_v);
        } else {
            findViewById(R.id.ivLogo).setBackgroundResource(R.drawable.logo_n);
        }
        btnSendSMS = findViewById(R.id.btnSendSMS);
        btnCountryCode = findViewById(R.id.btnCountryCode);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        tvStep1Msg = findViewById(R.id.tvStep1Msg);
        btnBack = findViewById(R.id.btn_back);
        // Step2
        tvStep2Msg = findViewById(R.id.tvStep2Msg);
        etCertificationNumber = findViewById(R.id.etCertificationNumber);
        tvStep2BtnReSend = findViewById(R.id.tvStep2BtnReSend);
        //Step3
        rlStep12 = findViewById(R.id.rlStep12);
        rlStep3 = findViewById(R.id.rlStep3);
        btnLogin = findViewById(R.id.btnLogin);
        btnSkip = findViewById(R.id.btnSkip);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
    }

    /**
     * On API 23 and later, gathers each of the four permissions not yet granted and requests them
     * in one batch. In that case, the country code is set in onRequestPermissionsResult, after the
     * user answers. When nothing is missing, or on older versions, it is set at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void initData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> requestPermissionList = new ArrayList<>();
            if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (this.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(Manifest.permission.RECEIVE_SMS);
            }
            if (this.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(Manifest.permission.READ_SMS);
            }
            if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(Manifest.permission.READ_CONTACTS);
            }
            if (requestPermissionList.size() != 0) {
                String[] sArrays = new String[requestPermissionList.size()];
                sArrays = requestPermissionList.toArray(sArrays);
                requestPermissions(sArrays, PERMISSION_PHONE_STATE_AND_SMS);
            } else {
                setCountryCode();
            }
        } else {
            setCountryCode();
        }
        // imm is only obtained here, after the permission branch; the click handlers that toggle
        // the soft keyboard rely on it.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    void setListener() {
        btnSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 0 requests the SMS; any other step value submits the typed code.
                switch (step) {
                    case 0:
                        // A number that is empty after trimming never reaches the server; focus
                        // moves to the field and the soft keyboard is toggled on.
                        if ("".equals(etPhoneNumber.getText().toString().trim())) {
                            etPhoneNumber.requestFocus();
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        } else {
                            phoneNumber = etPhoneNumber.getText().toString().trim();
                            // With countryCode '82', a number that does not start with '0' and has
                            // fewer than 12 characters gets a leading zero, e.g. '1012345678'
                            // becomes '01012345678'. The emptiness check above guarantees
                            // charAt(0) exists.
                            if ("82".equals(countryCode) && '0' != phoneNumber.charAt(0) && phoneNumber.length() < 12) {
                                phoneNumber = "0" + phoneNumber;
                            }
                            // The button is blocked for 1000 ms so a quick second tap cannot fire
                            // a duplicate request; the delayed runnable re-enables it whatever the
                            // server answers.
                            btnSendSMS.setClickable(false);
                            btnSendSMS.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnSendSMS.setClickable(true);
                                }
                            }, 1000);
                            requestPhoneCertificationSMS();
                        }
                        break;

                    default:
                        // Same empty check for the code field; the code itself is read again
                        // inside requestPhoneCertification.
                        if ("".equals(etCertificationNumber.getText().toString().trim())) {
                            etCertificationNumber.requestFocus();
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        } else {
                            requestPhoneCertification();
                        }
                        break;
                }
            }
        });

        btnCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen country comes back through onActivityResult with GET_COUNTRY_CODE.
                startActivityForResult(new Intent(getApplicationContext(), CountryListActivity.class), GET_COUNTRY_CODE);
            }
        });

        tvStep2BtnReSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend reuses the stored countryCode and phoneNumber. Because step is 1 by then,
                // a successful response shows the msg_issuedSMS notice instead of advancing again.
                tvStep2BtnReSend.setClickable(false);
                tvStep2BtnReSend.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvStep2BtnReSend.setClickable(true);
                    }
                }, 1000);
                requestPhoneCertificationSMS();

            }
        });


        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each step-3 button starts the next screen and finishes this one, so Back from
                // there does not return here.
                Intent intent = new Intent(PhoneCertificationRequestActivity.this, CreateAccoundActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhoneCertificationRequestActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhoneCertificationRequestActivity.this, GuideMain.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing GuideMain instance
                // in the task, returning to it instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that at step 1 it returns to step 0 instead of
                // closing the screen.
                onBackPressed();
            }
        });
    }


    /**
     * Compares the SIM's ISO country code with every CountryData row, whose isoCode is split on
     * '/', trimming each part and comparing in upper case. The loop does not stop at a hit, so if
     * several rows match, the last one wins; e.g. a row with isoCode 'AA / BB' splits into 'AA '
     * and ' BB', and a SIM code 'bb' matches the second part. If countryCode is still empty
     * afterwards, '+1' is used.
     */
    void setCountryCode() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        String simIsoCode = manager.getSimCountryIso();
        CountryDataDBHelper countryDataDBHelper = new CountryDataDBHelper(this);
        ArrayList<CountryData> mCountryDataList = countryDataDBHelper.getCountryData();
        for (CountryData countryData : mCountryDataList) {
            String[] isoCodes = countryData.getIsoCode().split("/");
            for (String str : isoCodes) {
                if (str.trim().toUpperCase().equals(simIsoCode.toUpperCase())) {
                    btnCountryCode.setText("+" + countryData.getPhoneCode());
                    // The button shows '+' before the raw phone code, while the field keeps it
                    // with '+' and spaces removed for the server calls.
                    countryCode = countryData.getPhoneCode().replace("+", "").replace(" ", "");
                }
            }
        }
        if ("".equals(countryCode)) {
            btnCountryCode.setText("+1");
            countryCode = "1";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // setCountryCode runs for this request code whatever the grant results are, so the SIM
        // lookup and its '+1' fallback happen even if permissions were denied.
        switch (requestCode) {
            case PERMISSION_PHONE_STATE_AND_SMS:
                setCountryCode();
                break;
        }
    }


    /**
     * Shows the loading dialog, then either obtains a token or sends the SMS request. With an
     * empty access token, it calls getAuthToken, stores the parsed TokenVo, sets freshToken and
     * posts a re-entry of this method, which then takes the send branch. Every callback dismisses
     * the loading dialog and posts its UI work to the main looper.
     */
    private void requestPhoneCertificationSMS() {
        showNetworkLoading();
        if ("".equals(SharedManager.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    try {
                        JSONObject vJsonObject = new JSONObject((String) response);
                        // getString makes a response without access_token throw JSONException,
                        // which ends in the '-1' error dialog instead of storing an empty token
                        // and looping back into getAuthToken; the other fields default to ''.
                        TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
                        SharedManager.setToken(tokenVo);
                        // Marks the token as just issued, so that a 401/501 on the retried request
                        // shows an error instead of clearing the token and fetching again.
                        freshToken = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneCertificationSMS();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // '-1' is the error code given to getServerErrorCode when the
                                // token response cannot be parsed.
                                showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, error));
                        }
                    });
                }
            });
        } else {
            new UnionServerManager().requestPhoneCertificationSMS(SharedManager.getToken().getAccess_token(), countryCode, phoneNumber, new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    // step is read on the callback thread. At step 0, the posted runnable moves to
                    // step 1, locks the number inputs and reveals the code inputs; otherwise, this
                    // is a resend and only a notice is shown.
                    if (step == 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                step++;
                                // Writes back the possibly zero-prefixed number, so the disabled
                                // field shows exactly what was sent.
                                etPhoneNumber.setText(phoneNumber);
                                btnBack.setVisibility(View.VISIBLE);
                                btnCountryCode.setEnabled(false);
                                btnCountryCode.setBackgroundResource(R.drawable.btn_phonenum_01_1_and);
                                etPhoneNumber.setEnabled(false);
                                etPhoneNumber.setBackgroundResource(R.drawable.btn_phonenum_02_2_and);
                                tvStep1Msg.setVisibility(View.GONE);
                                btnSendSMS.setText(getResources().getString(R.string.btn_ok));
                                tvStep2Msg.setVisibility(View.VISIBLE);
                                tvStep2BtnReSend.setVisibility(View.VISIBLE);
                                etCertificationNumber.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getResources().getString(R.string.msg_issuedSMS));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    // Clears the token so the re-entry fetches a new one through getAuthToken,
                    // which sets freshToken. A second 401/501 after that fresh token reaches the
                    // final branch and shows the error instead of repeating the cycle.
                    if (("401".equals(error) || "501".equals(error)) && !freshToken) {
                        SharedManager.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneCertificationSMS();
                            }
                        });
                    } else if ("502".equals(error)) {
                        // A 502 asks getRefreshToken for a new token and re-enters on success;
                        // this branch neither reads nor changes freshToken.
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                                try {
                                    JSONObject vJsonObject = new JSONObject((String) response);
                                    // Unlike the getAuthToken path, optString stores '' when
                                    // access_token is absent, so the re-entry takes the
                                    // empty-token branch and calls getAuthToken.
                                    TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
                                    SharedManager.setToken(tokenVo);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestPhoneCertificationSMS();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, "-1"));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(final String error) {
                                PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, error));
                                    }
                                });
                            }
                        });
                    } else {
                        // Any other error resets freshToken, so a later 401/501 may clear and
                        // re-fetch the token once more before an error is shown.
                        freshToken = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, error));
                            }
                        });
                    }


                }
            });
        }
    }

    /**
     * Uses the same token acquisition and error recovery as requestPhoneCertificationSMS, but
     * submits countryCode, phoneNumber and the trimmed typed code. The code is read from the field
     * on every call, including retries, so a retry sends whatever the field holds at that moment.
     */
    private void requestPhoneCertification() {
        showNetworkLoading();
        if ("".equals(SharedManager.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    try {
                        JSONObject vJsonObject = new JSONObject((String) response);
                        TokenVo tokenVo = new TokenVo(vJsonObject.getString("access_token"), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
                        SharedManager.setToken(tokenVo);
                        freshToken = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneCertification();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, "-1"));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, error));
                        }
                    });
                }
            });
        } else {
            new UnionServerManager().requestPhoneCertification(SharedManager.getToken().getAccess_token(), countryCode, phoneNumber, etCertificationNumber.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    try {
                        JSONObject result = new JSONObject((String) response);
                        // Success requires authsuccess to be exactly 'Y'; a missing field defaults
                        // to 'N' and leads to msg_mobileCertificationFail.
                        if ("Y".equals(result.optString("authsuccess", "N"))) {
                            SharedManager.setDeviceId(result.optString("deviceid"));
                            String list = result.optString("list", "");
                            // The key list arrives as a JSON string and is parsed a second time.
                            // Each element becomes a MobileKeyVo, with every field defaulting to
                            // '', and is added to the mobile key store.
                            JSONArray reissueArray = new JSONArray(list);
                            if (reissueArray.length() != 0) {
                                for (int i = 0; i < reissueArray.length(); i++) {
                                    JSONObject jsonObject = reissueArray.getJSONObject(i);
                                    MobileKeyVo mobileKeyVo = new MobileKeyVo(jsonObject.optString("keyno", ""), jsonObject.optString("key", ""), jsonObject.optString("terminalname", ""),
                                            jsonObject.optString("compname", ""), jsonObject.optString("userid", ""), jsonObject.optString("issuecount", ""), jsonObject.optString("bvaliddt", ""),
                                            jsonObject.optString("evaliddt", ""), jsonObject.optString("keytype", ""), jsonObject.optString("blename", ""));
                                    SharedManager.getMobileKeyDBHelper().addMobileKey(mobileKeyVo);
                                }

                            }

                            // step becomes 2 here on the callback thread, before the posted UI
                            // changes run. onBackPressed acts only at steps 0 and 1, so Back is
                            // ignored from now on.
                            step++;
                            // The verified country code and number are stored as the account
                            // before the step-3 panel appears.
                            final AccountVo accountVo = new AccountVo();
                            accountVo.setCountry(countryCode);
                            accountVo.setMobile(phoneNumber);
                            SharedManager.setAccount(accountVo);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Locks the step 1/2 area and the send button, then shows the
                                    // step-3 panel with the login, create-account and skip
                                    // choices.
                                    rlStep12.setClickable(false);
                                    rlStep12.setEnabled(false);
                                    etCertificationNumber.setFocusable(false);
                                    btnSendSMS.setClickable(false);
                                    rlStep3.setVisibility(View.VISIBLE);
                                    btnBack.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
                                }
                            });
                        }
                    } catch (final Exception e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                    // Same recovery as the SMS request: one token re-fetch unless the token was
                    // just issued, a refresh on 502, otherwise the mapped error dialog.
                    if (("401".equals(error) || "501".equals(error)) && !freshToken) {
                        SharedManager.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneCertification();
                            }
                        });
                    } else if ("502".equals(error)) {
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                                try {
                                    JSONObject vJsonObject = new JSONObject((String) response);
                                    TokenVo tokenVo = new TokenVo(vJsonObject.optString("access_token", ""), vJsonObject.optString("token_type", ""), vJsonObject.optString("refresh_token", ""), vJsonObject.optString("expires_in", ""));
                                    SharedManager.setToken(tokenVo);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestPhoneCertification();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, "-1"));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(final String error) {
                                PhoneCertificationRequestActivity.this.dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, error));
                                    }
                                });
                            }
                        });
                    } else {
                        freshToken = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, error));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Replaces any showing notice with a new one whose button dismisses it. The new dialog is
     * built even while the activity is finishing, but it is only shown if the activity is not
     * finishing.
     */
    private void showDialog(String pMessage) {
        if (mUnionDailog != null && mUnionDailog.isShowing()) {
            mUnionDailog.dismiss();
            mUnionDailog = null;
        }
        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, pMessage, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field at click time, so it dismisses whichever dialog is current.
                mUnionDailog.dismiss();
            }
        });
        if (!this.isFinishing()) {
            mUnionDailog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies the picked country the same way setCountryCode does: '+' and the phone code on
        // the button, and the code without '+' or spaces in countryCode.
        if (requestCode == GET_COUNTRY_CODE && resultCode == Activity.RESULT_OK && data != null) {
            CountryData vCountryData = (CountryData) data.getSerializableExtra("CountryData");
            btnCountryCode.setText("+" + vCountryData.getPhoneCode());
            countryCode = vCountryData.getPhoneCode().replace("+", "").replace(" ", "");
        }
    }

    @Override
    public void onBackPressed() {
        // Step 0 leaves normally. Step 1 undoes the locking done when the SMS was accepted and
        // hides the code inputs, so a different number can be sent. Step 2 does nothing.
        if (step == 0) {
            super.onBackPressed();
        } else if (step == 1) {
            step = 0;
            btnBack.setVisibility(View.GONE);
            btnCountryCode.setEnabled(true);
            etPhoneNumber.setEnabled(true);
            btnCountryCode.setBackgroundResource(R.xml.btn_phonenum1);
            etPhoneNumber.setBackgroundResource(R.drawable.btn_phonenun_02);
            tvStep1Msg.setVisibility(View.VISIBLE);
            btnSendSMS.setText(getResources().getString(R.string.sendCertificationNumber));
            tvStep2Msg.setVisibility(View.GONE);
            tvStep2BtnReSend.setVisibility(View.GONE);
            etCertificationNumber.setVisibility(View.GONE);
            rlStep3.setVisibility(View.GONE);
        }
    }

    /**
     * Created on the UI thread, so SMSReceiver's messages land on it. msg.obj is cast to String
     * and written into the code field; a ClassCastException or any other exception here is caught
     * and ignored.
     */
    private Handler phoneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                etCertificationNumber.setText((String) msg.obj);
            } catch (Exception e) {

            }
        }

    };
}
