/*
 * Shows whether an app password is stored in the mobile-key database and lets the user turn it on,
 * off or change it. On each resume, setEventAction re-reads the stored password, sets the checkbox
 * and change button from it, and attaches the listeners. Checking the box opens PasswordActivity
 * with "enroll", the change button opens it with "change", and unchecking clears the stored
 * password and disables the change button at once.
 */
package com.velvalor.app.layout;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.TobBarActivity;
import com.velvalor.app.util.Trace;

public class PasswordSettingActivity extends TobBarActivity {
    public static final String TAG = "PasswordSettingActivity";

    CheckBox ckbPassword;
    Button btnChangePassword, btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Trace.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        initContentView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        certi(this);

        // A non-empty stored password gives true and an empty one gives false, so the screen is
        // rebuilt from storage every time it returns to the foreground.
        setEventAction("".equals(ManagerApplication.getMobileKeyDBHelper().getPassword()) ? false : true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaces the launching intent with null while paused, so getIntent() returns null
        // afterwards.
        setIntent(null);
    }

    //초기화
    void initContentView() {
        if (ManagerApplication.isVirdiApp()) {
            ImageView ivLogo = findViewById(R.id.ivLogo);
            ivLogo.setBackgroundResource(R.drawable.logo_v);
        } else {
            ImageView ivLogo = findViewById(R.id.ivLogo);
            ivLogo.setBackgroundResource(R.drawable.logo_n);
        }
        ckbPassword = findViewById(R.id.ckbPassword);
        btnChangePassword = findViewById(R.id.btnAppdownload);
        btnBack = findViewById(R.id.btn_back);
    }

    //이벤트 설정
    void setEventAction(boolean isPW) {
        // The saved state is applied before the listener is attached, so on the first call
        // restoring it starts no activity and clears no password.
        ckbPassword.setChecked(isPW);
        ckbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent intent = new Intent(PasswordSettingActivity.this, PasswordActivity.class);
                    intent.putExtra("req", "enroll");
                    startActivity(intent);
                } else {
                    // Unchecking stores an empty password and applies the disabled look straight
                    // away, without waiting for the next onResume.
                    ManagerApplication.getMobileKeyDBHelper().setPassword("");
                    btnChangePassword.setTextColor(Color.parseColor("#ebeaea"));
                    btnChangePassword.setEnabled(false);
                }
            }
        });

        // The change button is enabled and colored to match isPW, using the same disabled color as
        // the uncheck branch above.
        btnChangePassword.setEnabled(isPW);
        if (isPW)
            btnChangePassword.setTextColor(Color.parseColor("#505050"));
        else
            btnChangePassword.setTextColor(Color.parseColor("#ebeaea"));

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PasswordSettingActivity.this, PasswordActivity.class);
                intent.putExtra("req", "change");
                startActivity(intent);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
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
