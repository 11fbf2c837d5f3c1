/*
 * Shows a four-digit PIN pad that enrolls, changes or verifies the app password kept by
 * SharedManager's mobile-key DB helper, depending on the "req" intent extra. Digit keys feed
 * onClick through their view tags, refresh mirrors the entered length on four indicator images,
 * and enroll or change need the same four digits twice before the password is saved. Static fields
 * shared across instances track the live screen and whether it is in enroll/change mode. onResume
 * uses them to swap an enroll screen for a verify screen once a password exists. exit and the
 * verify success path clear mPasswordActivity and SharedManager.fromBackground.
 */
package com.velvalor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PasswordActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "PasswordActivity";
    /**
     * Mode from the intent: "enroll", "change", or anything else, which gets verify-style text
     * with cancel hidden; onClick acts only on the three named values.
     */
    String req;
    /** 등록 또는 변경 화면으로 들어왔을 때 true */
    public static boolean isEnroll = false;

    TextView tvTitle, tvMsg;
    ImageView ivPassword1, ivPassword2, ivPassword3, ivPassword4;
    Button btnCancel, btnBackspace;

    /**
     * Digits typed so far; refresh handles lengths 0 to 4.
     */
    String inputPassword = "";
    /** 비밀번호를 두번 입력받을때 참 */
    boolean isSecond = false;
    String firstInput; // 첫번째 입력 되었던 비밀번호

    /**
     * Last resumed instance, kept static so that a newly resumed screen can finish the old one.
     */
    public static PasswordActivity mPasswordActivity;

    @Override
    protected void onResume() {
        super.onResume();
        // 화면이 중첩으로 쌓이는 것을 방지
        if (mPasswordActivity != null && isEnroll
                && SharedManager.getMobileKeyDBHelper().getPassword().length() != 0) {
            // A stored password plus a recorded instance in enroll/change mode means setup is no
            // longer wanted, so a verify screen is opened and the recorded instance is finished
            // instead of this one being set up.
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("req","verify");
            this.startActivity(intent);
            mPasswordActivity.finish();
            mPasswordActivity = null;
        } else {
            // Otherwise this instance becomes the recorded one, and its views are looked up again
            // with the dots redrawn from the current input.
            mPasswordActivity = this;
            initContentView();
            setEventAction();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static mode flag so that a later resume of another instance does not take the
        // redirect branch.
        isEnroll = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // Requires the starting intent to carry extras; a missing "req" leaves req null, which
        // initContentView treats like verify.
        req = getIntent().getExtras().getString("req");
    }

    void initContentView() {
        tvTitle = findViewById(R.id.tvTitle);
        tvMsg = findViewById(R.id.tvMsg);
        ivPassword1 = findViewById(R.id.ivPassword1);
        ivPassword2 = findViewById(R.id.ivPassword2);
        ivPassword3 = findViewById(R.id.ivPassword3);
        ivPassword4 = findViewById(R.id.ivPassword4);
        ivPassword1.setSelected(false);
        ivPassword2.setSelected(false);
        ivPassword3.setSelected(false);
        ivPassword4.setSelected(false);
        btnCancel = findViewById(R.id.btnCancel);
        btnBackspace = findViewById(R.id.btnBackspace);

        // Enroll and change set the static isEnroll flag that onResume checks; the verify branch
        // alone hides cancel.
        if ("enroll".equals(req)) {
            isEnroll = true;
            tvTitle.setText(getString(R.string.enterPassword));
            if (SharedManager.isVirdiApp()) {
                tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
            } else {
                tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
            }
        } else if ("change".equals(req)) {
            isEnroll = true;
            tvTitle.setText(getString(R.string.enterNewPassword));
            if (SharedManager.isVirdiApp()) {
                tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_v));
            } else {
                tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_n));
            }
        } else {
            tvTitle.setText(getString(R.string.enterPassword));
            if (SharedManager.isVirdiApp()) {
                tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
            } else {
                tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
            }
            btnCancel.setVisibility(View.GONE);
        }
        refresh();
    }

    void setEventAction() {
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputPassword.length() != 0) {
                    inputPassword =
                            inputPassword.substring(0, inputPassword.length() - 1);
                    refresh();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    /**
     * Shared listener for the digit keys: each key's tag is appended, so a key must carry a
     * one-character tag for the four-character check to count presses.
     */
    @Override
    public void onClick(View v) {
        inputPassword += v.getTag();
        refresh();
        // Example for enroll: typing 1,2,3,4 stores firstInput and clears the pad; typing 1,2,3,4
        // again saves "1234" and exits, while 1,2,3,5 shows a mismatch and after 500 ms starts
        // over from the first entry.
        if (inputPassword.length() == 4) {
            if ("enroll".equals(req)) {
                if (isSecond) {
                    if (firstInput.equals(inputPassword)) {
                        SharedManager.getMobileKeyDBHelper().setPassword(inputPassword);
                        exit();
                    } else {
                        tvMsg.setText(getString(R.string.msg_passwordsNotMatch));
                        // The half-second delay keeps the mismatch message and four filled dots
                        // visible before the reset.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                firstInput = "";
                                inputPassword = "";
                                isSecond = false;
                                tvTitle.setText(getString(R.string.enterPassword));
                                if (SharedManager.isVirdiApp()) {
                                    tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
                                } else {
                                    tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
                                }
                                refresh();
                            }
                        }, 500);
                    }
                } else {
                    firstInput = inputPassword;
                    inputPassword = "";
                    refresh();
                    tvTitle.setText(getString(R.string.reEnterPassword));
                    tvMsg.setText(getString(R.string.msg_enterPasswordOnceMore));
                    isSecond = true;
                }
            } else if ("verify".equals(req)) {
                // Success does not go through exit, so SharedManager.exit stays untouched; only
                // cancel or back during verify sets it.
                if (SharedManager.getMobileKeyDBHelper().getPassword().equals(inputPassword)) {
                    SharedManager.fromBackground = false;
                    mPasswordActivity = null;
                    finish();
                } else {
                    tvMsg.setText(getString(R.string.msg_passwordsNotMatch));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firstInput = "";
                            inputPassword = "";
                            isSecond = false;
                            tvTitle.setText(getString(R.string.enterPassword));
                            if (SharedManager.isVirdiApp()) {
                                tvMsg.setText(getString(R.string.msg_enterCyritecPassword_v));
                            } else {
                                tvMsg.setText(getString(R.string.msg_enterCyritecPassword_n));
                            }
                            refresh();
                        }
                    }, 500);
                }
            } else if ("change".equals(req)) {
                if (isSecond) {
                    if (firstInput.equals(inputPassword)) {
                        SharedManager.getMobileKeyDBHelper().setPassword(inputPassword);
                        exit();
                    } else {
                        tvMsg.setText(getString(R.string.msg_passwordsNotMatch));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                firstInput = "";
                                inputPassword = "";
                                isSecond = false;
                                tvTitle.setText(getString(R.string.enterNewPassword));
                                if (SharedManager.isVirdiApp()) {
                                    tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_v));
                                } else {
                                    tvMsg.setText(getString(R.string.msg_enterNewCyritecPassword_n));
                                }
                                refresh();
                            }
                        }, 500);
                    }
                } else {
                    firstInput = inputPassword;
                    inputPassword = "";
                    refresh();
                    tvTitle.setText(getString(R.string.reEnterNewPassword));
                    tvMsg.setText(getString(R.string.msg_enterPasswordOnceMore));
                    isSecond = true;
                }
            }
        } else {
            refresh();
        }
    }

    /**
     * Selects the first n indicator images for n typed digits; lengths outside 0 to 4 leave them
     * unchanged.
     */
    void refresh() {
        switch (inputPassword.length()) {
            case 0:
                ivPassword1.setSelected(false);
                ivPassword2.setSelected(false);
                ivPassword3.setSelected(false);
                ivPassword4.setSelected(false);
                break;
            case 1:
                ivPassword1.setSelected(true);
                ivPassword2.setSelected(false);
                ivPassword3.setSelected(false);
                ivPassword4.setSelected(false);
                break;
            case 2:
                ivPassword1.setSelected(true);
                ivPassword2.setSelected(true);
                ivPassword3.setSelected(false);
                ivPassword4.setSelected(false);
                break;
            case 3:
                ivPassword1.setSelected(true);
                ivPassword2.setSelected(true);
                ivPassword3.setSelected(true);
                ivPassword4.setSelected(false);
                break;
            case 4:
                ivPassword1.setSelected(true);
                ivPassword2.setSelected(true);
                ivPassword3.setSelected(true);
                ivPassword4.setSelected(true);
                break;
        }
    }

    /**
     * Clears the recorded instance before finish so that onResume of a later screen does not act
     * on this one.
     */
    void exit() {
        mPasswordActivity = null;
        if ("verify".equals(req)) {
            // Set only when verification is abandoned through cancel or back.
            SharedManager.exit = true;
        } else if ("enroll".equals(req)) {
        } else if ("change".equals(req)) {
        }
        finish();
        SharedManager.fromBackground = false;
    }

    @Override
    public void onBackPressed() {
        exit();
        // exit has already called finish; super still runs the default back handling.
        super.onBackPressed();
    }
}
