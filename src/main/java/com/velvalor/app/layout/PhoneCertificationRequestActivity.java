/*
 * Runs a phone-number certification screen in three steps tracked by step: at 0 the user enters a
 * number and requests an SMS code, at 1 enters that code, and at 2 chooses to create an account,
 * log in or skip. On start it asks for phone-state and contacts permissions on API 23 and later,
 * then fills the country code from the SIM country; the country picker can replace it through
 * onActivityResult. btnSendSMS drives both the SMS request and the code check, and both network
 * calls share one token routine: fetch an auth token when none is stored, clear and retry after
 * 401/501 unless the token was just issued, refresh on 502, and otherwise show the mapped server
 * error. On a successful check the server's mobile keys go into the key database and the account
 * is saved before the step-2 panel appears. A hidden run of logo taps switches between test and
 * real server, and on the test server fixed inputs skip the real SMS and code exchange.
 */
package com.velvalor.app.layout;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.AccountVo;
import com.velvalor.app.util.CountryData;
import com.velvalor.app.util.CountryDataDBHelper;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.Preferences;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.TokenVo;
import com.velvalor.app.util.Trace;
import com.velvalor.app.util.UnionDailog;
import com.velvalor.app.util.UnionDialogUtil;
import com.velvalor.app.web.UnionServerErrorData;
import com.velvalor.app.web.UnionServerManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends TobBarActivity but leaves its top-bar hooks empty; stepping back is done with its own
 * btnBack view instead.
 */
public class PhoneCertificationRequestActivity extends TobBarActivity {
    /**
     * Threshold for the hidden server switch: the logo handler acts only once clickCount exceeds
     * 5, so the first six taps raise the count from 0 to 6 and the seventh opens the dialog.
     */
    private final int counting = 5;
    RelativeLayout rlStep12;
    RelativeLayout rlStep3;
    Button btnCountryCode;
    Button btnSendSMS;
    Button btnCreateAccount;
    Button btnLogin;
    Button btnSkip;
    EditText etPhoneNumber;
    TextView tvStep1Msg;

    InputMethodManager imm;
    private ImageView ivLogo;
    EditText etCertificationNumber;
    TextView tvStep2Msg;
    TextView tvStep2BtnReSend;

    /**
     * Holds digits only, with '+' and spaces stripped; it starts empty so setCountryCode can tell
     * whether any SIM country matched, and it is sent with phoneNumber on both server calls.
     */
    private String countryCode = "";//전화번호 국가 국가번호코드
    /**
     * Holds the number as sent to the server, with one leading 0 removed, so an input of
     * 01012345678 is stored as 1012345678; it is set only when a real SMS request is made.
     */
    private String phoneNumber = "";//전화번호

    /**
     * Screen state: 0 while entering the number, 1 after the SMS was sent and while entering the
     * code, 2 after certification succeeded; onBackPressed and both success callbacks branch on
     * it.
     */
    int step = 0;
    /**
     * Created while the activity is built on the main thread, so runnables posted here from
     * network callbacks run on the UI thread.
     */
    Handler mHandler = new Handler();
    private int clickCount = 0;//히든버튼 처리를 위한 클릭수 카운트 (로고 클릭 시 사용)
    /**
     * Set only by the test-server phone shortcut; the fixed code 999999 is accepted only while
     * this is true.
     */
    boolean isDebug = false;

    Button btnBack;


    /**
     * The one notice dialog currently shown; showDialog dismisses it before creating another, so
     * messages replace each other rather than stack.
     */
    private UnionDailog mUnionDailog;

    /**
     * Request code for CountryListActivity; onActivityResult only reads the picked country when
     * this code comes back with RESULT_OK.
     */
    public static final int GET_COUNTRY_CODE = 200;
    /**
     * Request code for the READ_PHONE_STATE and READ_CONTACTS request made in initData;
     * onRequestPermissionsResult matches it to fill the country code.
     */
    public static final int PERMISSION_PHONE_STATE_AND_SMS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_certification_request);

        // initView must come first because initData may call setCountryCode, which writes to
        // btnCountryCode, and setListener needs every view already bound.
        initView();
        initData();
        setListener();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Top-bar clicks are ignored; this screen steps back through btnBack and onBackPressed.
     */
    @Override
    protected void onTopBarLeftClick(View v) {
    }

    @Override
    protected void onTopBarRightClick(View v) {
    }

    /**
     * Supplies no title for the top bar.
     */
    @Override
    public CharSequence getTopbarTitle() {
        return null;
    }

    /**
     * Binds every view field once; the logo drawable is chosen by ManagerApplication.isVirdiApp().
     */
    private void initView() {
        ivLogo = findViewById(R.id.ivLogo);
        if (ManagerApplication.isVirdiApp()) {
            ivLogo.setBackgroundResource(R.drawable.logo_v);
        } else {
            ivLogo.setBackgroundResource(R.drawable.logo_n);
        }

        btnSendSMS = findViewById(R.id.btnSendSMS);
        btnCountryCode = findViewById(R.id.btnCountryCode);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        tvStep1Msg = findViewById(R.id.tvStep1Msg);

        btnBack = findViewById(R.id.btn_back);

        tvStep2Msg = findViewById(R.id.tvStep2Msg);
        etCertificationNumber = findViewById(R.id.etCertificationNumber);
        tvStep2BtnReSend = findViewById(R.id.tvStep2BtnReSend);

        rlStep12 = findViewById(R.id.rlStep12);
        rlStep3 = findViewById(R.id.rlStep3);

        btnLogin = findViewById(R.id.btnLogin);
        btnSkip = findViewById(R.id.btnSkip);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
    }

    private void initData() {

        // Runtime permissions exist only from API 23; on older versions there is nothing to ask,
        // so the country code is filled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> denyPermissionList = new ArrayList<String>();

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                denyPermissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                denyPermissionList.add(Manifest.permission.READ_CONTACTS);
            }
            // When anything is missing, the country code is filled later in
            // onRequestPermissionsResult; when both are granted it is filled now.
            if (denyPermissionList.size() != 0) {
                requestPermissions(denyPermissionList.toArray(new String[denyPermissionList.size()]), PERMISSION_PHONE_STATE_AND_SMS);
            } else {
                setCountryCode();
            }
        } else {
            setCountryCode();
        }

        // Kept so empty-field checks can force the soft keyboard open.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void setListener() {
        // Hidden menu on the logo: taps are counted until the threshold, then a dialog offers to
        // switch server and log out.
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCount > counting) {
                    //switch Real or Test Server
                    final boolean isTestServer = Preferences.getInstance().getBooleanPreferences(Preferences.SERVER_TYPE);
                    String msg = "";
                    if (isTestServer) {
                        msg = "Change Real server and logout";
                    } else {
                        msg = "Change Test server and logout";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhoneCertificationRequestActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage(msg).setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The confirm button inverts SERVER_TYPE, the only change that
                                    // decides which server later calls reach.
                                    if (isTestServer) {
                                        //Test > Real
                                        Preferences.getInstance().setBooleanPreferences(Preferences.SERVER_TYPE, false);
                                    } else {
                                        //Real > Test
                                        Preferences.getInstance().setBooleanPreferences(Preferences.SERVER_TYPE, true);
                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    // Deletes all stored mobile keys and clears preferences, then
                                    // restarts at IntroActivity with CLEAR_TOP and finishes this
                                    // screen, so the app starts over against the other server.
                                    ManagerApplication.getMobileKeyDBHelper().deleteAllMobileKey(false);
                                    ManagerApplication.clearPreference();
                                    Intent intent = new Intent(PhoneCertificationRequestActivity.this, IntroActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                    // Reset after showing the dialog, so seven more taps are needed to open it
                    // again, whether the user confirms or cancels.
                    clickCount = 0;
                } else {
                    clickCount++;
                }
            }
        });

        btnSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button serves both steps: at 0 it sends the SMS request, from 1 on it
                // submits the code.
                if (step == 0) {//전화번호 입력
                    // An empty number sends nothing; the field gets focus and the keyboard is
                    // forced open instead.
                    if ("".equals(etPhoneNumber.getText().toString().trim())) {
                        etPhoneNumber.requestFocus();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    } else if (Preferences.getInstance().getBooleanPreferences(Preferences.SERVER_TYPE) && "099123456789".equals(etPhoneNumber.getText().toString().trim())) {
                        isDebug = true;
                        step++;
                        // Puts the screen into the step-1 state the same way the SMS success
                        // callback does, but without any network call.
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
                    } else {//전화번호 인증 문자 요청
                        //국가번호코드 + 전화번호 입력을 위한 처리 0 시작하는 문자면 삭제
                        phoneNumber = etPhoneNumber.getText().toString().trim();
                        // Example: 01012345678 becomes 1012345678, since the country code is sent
                        // separately.
                        if (etPhoneNumber.getText().toString().startsWith("0")) {
                            phoneNumber = etPhoneNumber.getText().toString().trim().substring(1);
                        }
                        Trace.d("phoneNum : " + phoneNumber);
                        // Blocks the button for 1000 ms so a quick double tap does not send two
                        // SMS requests.
                        btnSendSMS.setClickable(false);
                        btnSendSMS.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnSendSMS.setClickable(true);
                            }
                        }, 1000);
                        // The step advance happens in the request's success callback, not here.
                        requestPhoneCertificationSMS();
                    }
                } else {//인증번호 입력
                    // An empty code sends nothing; focus moves to the code field and the keyboard
                    // is forced open.
                    if ("".equals(etCertificationNumber.getText().toString().trim())) {
                        etCertificationNumber.requestFocus();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    } else if (isDebug && "999999".equals(etCertificationNumber.getText().toString().trim())) {
                        step++;
                        AccountVo accountVo = new AccountVo();
                        accountVo.setCountry("82");
                        accountVo.setMobile("1012345678");
                        ManagerApplication.setAccount(accountVo);
                        ManagerApplication.setDeviceId("DEVICE_ID_PLACEHOLDER");
                        // The uncertified debug account stays on the test server.
                        Preferences.getInstance().setBooleanPreferences(Preferences.SERVER_TYPE, true);
                        Intent intent = new Intent(PhoneCertificationRequestActivity.this, IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PhoneCertificationRequestActivity.this.startActivity(intent);
                        finish();
                    } else {
                        // Sends the typed code together with the saved countryCode and
                        // phoneNumber.
                        requestPhoneCertification();
                    }
                }
            }
        });

        btnCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen country comes back through onActivityResult under GET_COUNTRY_CODE.
                Intent intent = new Intent(getApplicationContext(), CountryListActivity.class);
                startActivityForResult(intent, GET_COUNTRY_CODE);
            }
        });

        tvStep2BtnReSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same one-second guard as the send button; at step 1 a successful resend shows
                // the issued-SMS message instead of advancing.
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
            public void onClick(View view) {
                // Each step-2 choice finishes this activity, so pressing back in the next screen
                // does not return here.
                Intent intent = new Intent(PhoneCertificationRequestActivity.this, CreateAccoundActivity.class);
                PhoneCertificationRequestActivity.this.startActivity(intent);
                finish();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PhoneCertificationRequestActivity.this, LoginActivity.class);
                PhoneCertificationRequestActivity.this.startActivity(intent);
                finish();
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PhoneCertificationRequestActivity.this, GuideMain.class);
                // CLEAR_TOP drops any activities above an existing GuideMain in the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PhoneCertificationRequestActivity.this.startActivity(intent);
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes through onBackPressed so at step 1 the button returns to number entry
                // rather than closing the screen.
                onBackPressed();
            }
        });
    }

    /**
     * Matches the SIM country ISO code against each country row from the database to preset the
     * dialing code, falling back to +1.
     */
    private void setCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        CountryDataDBHelper dbHelper = new CountryDataDBHelper(this);
        ArrayList<CountryData> countryDataArrayList = dbHelper.getCountryData();

        for (CountryData countryData : countryDataArrayList) {
            // Example: a row with "KR / KOR" splits into "KR " and " KOR", and each part is
            // trimmed and upper-cased before comparing.
            String[] isoCodeArray = countryData.getIsoCode().split("/");//국가 코드에 / 로 다수 코드가 입력되어 있음.
            for (String isoCode : isoCodeArray) {
                // The comparison ignores case on both sides, so a SIM value of "kr" matches "KR".
                if (isoCode.trim().toUpperCase().equals(countryIso.toUpperCase())) {
                    btnCountryCode.setText("+" + countryData.getPhoneCode());
                    // There is no break, so when several rows match, the last one in the list
                    // wins.
                    countryCode = countryData.getPhoneCode().replace("+", "").replace(" ", "");
                }
            }
        }

        // No row matched, so +1 is used as the default.
        if ("".equals(countryCode)) {
            btnCountryCode.setText("+1");
            countryCode = "1";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Runs setCountryCode for this request code whatever the user granted or denied.
        switch (requestCode) {
            case PERMISSION_PHONE_STATE_AND_SMS: {
                setCountryCode();
                break;
            }
        }
    }

    /**
     * Asks the server to send a code by SMS, first getting an auth token when none is stored; used
     * for the first send and for resends.
     */
    private void requestPhoneCertificationSMS() {
        Trace.d("requestPhoneCertificationSMS");

        // The loading indicator is shown again on every re-entry and dismissed in each callback.
        showNetworkLoading();

        // With no access token stored, an auth token is fetched first and this method runs again.
        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject result = new JSONObject((String) response);
                        // getString throws when access_token is missing, which lands in the catch
                        // and shows the error text for code -1.
                        TokenVo tokenVo = new TokenVo(result.getString("access_token"),
                                result.optString("token_type", ""),
                                result.optString("refresh_token", ""),
                                result.optString("expires_in", ""));
                        ManagerApplication.setToken(tokenVo);
                        // Marks the token as just issued, so a 401 or 501 on the retry is shown as
                        // an error instead of clearing and fetching again.
                        freshToken = true;

                        // Re-enters on the main looper, where this time the stored token is used
                        // for the real request.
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
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {
            new UnionServerManager().requestPhoneCertificationSMS(ManagerApplication.getToken().getAccess_token(), countryCode, phoneNumber, new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    // At step 0 the reply advances to code entry; at any later step it was a
                    // resend, so only a notice is shown.
                    if (step == 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // step is raised inside the posted runnable, so it changes on the
                                // UI thread together with the views.
                                step++;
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
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();
                    // 401 or 501 with a token that was not just issued clears it and retries,
                    // which goes through the auth-token branch and sets freshToken; a second 401
                    // or 501 then falls through to the error dialog.
                    if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                        ManagerApplication.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneCertificationSMS();
                            }
                        });
                    } else if ("502".equals(errorCode)) {
                        // 502 asks for a refresh token and retries with the new access token.
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissLoadingDailog();
                                try {
                                    JSONObject result = new JSONObject((String) response);
                                    // optString is used here, so a reply without access_token
                                    // stores an empty token and the retry fetches a new auth token
                                    // instead.
                                    TokenVo tokenVo = new TokenVo(result.optString("access_token", ""),
                                            result.optString("token_type", ""),
                                            result.optString("refresh_token", ""),
                                            result.optString("expires_in", ""));
                                    ManagerApplication.setToken(tokenVo);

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
                            public void onErrorResponse(String errorCode) {
                                dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, errorCode));
                                    }
                                });
                            }
                        });
                    } else {
                        // Any other code clears freshToken, so the next request may again clear
                        // and retry once after a 401 or 501.
                        freshToken = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, errorCode));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Submits the SMS code for checking, with the same token handling as
     * requestPhoneCertificationSMS; on success it stores the device id, mobile keys and account
     * and opens step 2.
     */
    private void requestPhoneCertification() {
        Trace.d("requestPhoneCertification");

        showNetworkLoading();

        if ("".equals(ManagerApplication.getToken().getAccess_token())) {
            new UnionServerManager().getAuthToken(new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject result = new JSONObject((String) response);
                        TokenVo tokenVo = new TokenVo(result.getString("access_token"),
                                result.optString("token_type", ""),
                                result.optString("refresh_token", ""),
                                result.optString("expires_in", ""));
                        ManagerApplication.setToken(tokenVo);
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
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, errorCode));
                        }
                    });
                }
            });
        } else {
            // Sends the trimmed code with the same countryCode and phoneNumber used for the SMS
            // request.
            new UnionServerManager().requestPhoneCertification(ManagerApplication.getToken().getAccess_token(), countryCode, phoneNumber, etCertificationNumber.getText().toString().trim(), new UnionServerManager.UnionServerManagerListener() {
                @Override
                public void onResponse(Object response) {
                    dismissLoadingDailog();
                    try {
                        JSONObject result = new JSONObject((String) response);
                        // A missing authsuccess counts as "N", so only an explicit "Y" is a
                        // success.
                        if ("Y".equals(result.optString("authsuccess", "N"))) {//인증 성공
                            // The device id is stored before the key list is parsed.
                            ManagerApplication.setDeviceId(result.optString("deviceid"));

                            String list = result.optString("list", "");
                            // list arrives as a JSON string and is parsed into an array here; each
                            // entry becomes one MobileKeyVo.
                            JSONArray listArray = new JSONArray(list);
                            if (listArray.length() != 0) {
                                for (int i = 0; i < listArray.length(); i++) {
                                    JSONObject listObject = listArray.getJSONObject(i);
                                    MobileKeyVo mobileKeyVo = new MobileKeyVo(listObject.optString("keyno", ""),
                                            listObject.optString("key", ""),
                                            listObject.optString("terminalname", ""),
                                            listObject.optString("compname", ""),
                                            listObject.optString("userid", ""),
                                            listObject.optString("issuecount", ""),
                                            listObject.optString("bvaliddt", ""),
                                            listObject.optString("evaliddt", ""),
                                            listObject.optString("keytype", ""),
                                            listObject.optString("blename", ""),
                                            listObject.optString("country", ""),
                                            listObject.optString("mobile", ""));
                                    // Each key is added as it is read; a parse error partway stops
                                    // the loop and keys already added stay stored.
                                    ManagerApplication.getMobileKeyDBHelper().addMobileKey(mobileKeyVo);
                                }
                            }

                            // step becomes 2 before the UI update is posted, so onBackPressed
                            // stops resetting the screen from here on.
                            step++;
                            AccountVo accountVo = new AccountVo();
                            // The account is saved from the values that were actually sent, not
                            // re-read from the fields.
                            accountVo.setCountry(countryCode);
                            accountVo.setMobile(phoneNumber);
                            ManagerApplication.setAccount(accountVo);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Locks the number and code controls, shows the step-2 choices
                                    // and hides btnBack.
                                    rlStep12.setClickable(false);
                                    rlStep12.setEnabled(false);
                                    etCertificationNumber.setFocusable(false);
                                    btnSendSMS.setClickable(false);
                                    rlStep3.setVisibility(View.VISIBLE);
                                    btnBack.setVisibility(View.GONE);
                                }
                            });

                        } else {//인증번호 불일치
                            // The server did not accept the code; the same failure message as the
                            // catch below is shown.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
                                }
                            });
                        }
                    } catch (Exception e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getResources().getString(R.string.msg_mobileCertificationFail));
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String errorCode) {
                    dismissLoadingDailog();
                    // Same token rules as the SMS request: clear and retry once after 401 or 501,
                    // refresh on 502, otherwise show the error.
                    if (("401".equals(errorCode) || "501".equals(errorCode)) && !freshToken) {
                        ManagerApplication.clearToken();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                requestPhoneCertification();
                            }
                        });
                    } else if ("502".equals(errorCode)) {
                        new UnionServerManager().getRefreshToken(new UnionServerManager.UnionServerManagerListener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissLoadingDailog();
                                try {
                                    JSONObject result = new JSONObject((String) response);
                                    TokenVo tokenVo = new TokenVo(result.optString("access_token", ""),
                                            result.optString("token_type", ""),
                                            result.optString("refresh_token", ""),
                                            result.optString("expires_in", ""));
                                    ManagerApplication.setToken(tokenVo);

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
                            public void onErrorResponse(String errorCode) {
                                dismissLoadingDailog();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, errorCode));
                                    }
                                });
                            }
                        });
                    } else {
                        // Clearing freshToken lets a later request clear and retry once again.
                        freshToken = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(UnionServerErrorData.getServerErrorCode(PhoneCertificationRequestActivity.this, errorCode));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows a message in a single notice dialog, replacing any dialog already shown.
     */
    private void showDialog(String msg) {

        // Dismisses and drops the previous dialog so two notices never stack.
        if (mUnionDailog != null && mUnionDailog.isShowing()) {
            mUnionDailog.dismiss();
            mUnionDailog = null;
        }

        mUnionDailog = UnionDialogUtil.getNotiUnionDialog(this, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whatever dialog the field holds when clicked, which is this one unless
                // another has replaced it.
                mUnionDailog.dismiss();
            }
        });

        // Nothing is shown once the activity is finishing, so no dialog is attached to a screen
        // that is closing.
        if (!isFinishing()) {
            mUnionDailog.show();
        }
    }

    /**
     * Takes the country picked in CountryListActivity from the "CountryData" extra and updates the
     * button and countryCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_COUNTRY_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                CountryData countryData = (CountryData) data.getSerializableExtra("CountryData");
                btnCountryCode.setText("+" + countryData.getPhoneCode());
                // Strips '+' and spaces the same way as setCountryCode, so a phone code of "1 876"
                // gives countryCode 1876.
                countryCode = countryData.getPhoneCode().replace("+", "").replace(" ", "");
            }
        }
    }

    /**
     * Step 0 leaves normally, step 1 returns to number entry, and step 2 ignores back so the
     * certified state cannot be undone.
     */
    @Override
    public void onBackPressed() {
        if (step == 0) {
            super.onBackPressed();
        } else if (step == 1) {//문자 보낸 후 번호입력 상태를 다시 돌려준다.
            // countryCode and phoneNumber keep their last values; the next send reads the field
            // again.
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
            // Also hides the step-2 panel, although it is only shown after step 2 is reached,
            // where this branch no longer runs.
            rlStep3.setVisibility(View.GONE);
        }
    }

}
