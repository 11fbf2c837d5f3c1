/*
 * Base screen that supplies a shared top bar with left and right buttons and a title, a loading
 * dialog, and a status bar tinted by a stored flag. onCreate sets the top bar layout, initializes
 * Preferences and colors the status bar red when SERVER_TYPE is true, black otherwise. Subclasses
 * then call initTopbar, which finds the bar views, applies button images and routes clicks to the
 * abstract handlers. The text, title and visibility setters need those views, so they depend on
 * initTopbar having run.
 */
package com.velvalor.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.layout.PasswordActivity;

public abstract class TobBarActivity extends AppCompatActivity {
    /**
     * A button id of -1 leaves the image as the layout has it, -2 makes it INVISIBLE, and any
     * value above -1, including 0, is set as the image resource.
     */
    public static final int TOP_BUTTON_DEFAULT = -1;
    public static final int TOP_BUTTON_GONE = -2;

    private RelativeLayout mRLTopbarLeft;
    private RelativeLayout mRLTopbarRight;
    private ImageView mIVTopbarLeft;
    private ImageView mIVTopbarRight;
    private TextView mTVTopbarLeft;
    private TextView mTVTopbarRight;
    private TextView mTopbarTitle;
    private RelativeLayout mTitleLayout;

    private boolean isInit = false;

    // Set once this screen fetches a token: a 401 or 501 for it is shown, not fetched for again.
    protected boolean freshToken;

    protected abstract void onTopBarLeftClick(View leftButton);

    protected abstract void onTopBarRightClick(View rightButton);

    /**
     * setTopbarButton may store ids before the views exist, but initTopbar overwrites them with
     * its own arguments.
     */
    private int mLeftResId = TOP_BUTTON_DEFAULT;
    private int mRightResId = TOP_BUTTON_DEFAULT;

    public abstract CharSequence getTopbarTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_top_bar);
        Preferences.getInstance().init(this);
        if(Preferences.getInstance().getBooleanPreferences(Preferences.SERVER_TYPE)) {
            setStatusbar(R.color.red);
        }else{
            setStatusbar(R.color.black);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes the given context and returns false when ManagerApplication.exit is set, so context
     * must be an Activity on that path. When a stored password is non-empty and isCheckPassword is
     * false, it starts PasswordActivity with req set to verify and returns false; otherwise it
     * returns true.
     */
    public static boolean certi(Context context) {
        if (ManagerApplication.exit) {
            ((Activity) context).finish();
            return false;
        }
        Trace.d("passwaord set:" + !"".equals(ManagerApplication.getMobileKeyDBHelper().getPassword()));
        Trace.d("isCheckPassword:" + ManagerApplication.isCheckPassword);
        if(!"".equals(ManagerApplication.getMobileKeyDBHelper().getPassword())) {
            if (!ManagerApplication.isCheckPassword) {
                Intent intent = new Intent(context, PasswordActivity.class);

                intent.putExtra("req", "verify");
                context.startActivity(intent);

                return false;
            }
        }

        return true;
    }

    protected void onPause() {
        Trace.d("onPause()");
        super.onPause();
    }

    protected void onStop() {
        Trace.d("onStop()");
        super.onStop();
    }

    protected void onDestroy() {
        Trace.d("onDestroy()");
        super.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Does nothing unless overridden; title taps reach it through the listener set in initTopbar.
     */
    protected void onTopBarTitleClick(View button){

    }

    /**
     * Relies on the layout set in onCreate; the title is read from getTopbarTitle once here, so
     * later changes need setTopbarTitle.
     */
    protected void initTopbar(int pLeftResId, int pRightResId) {
        mRLTopbarLeft = findViewById(R.id.rlTopbarLeft);
        mRLTopbarRight = findViewById(R.id.rlTopbarRight);
        mIVTopbarLeft = findViewById(R.id.btnTopbarLeft);
        mIVTopbarRight = findViewById(R.id.btnTopbarRight);
        mTVTopbarLeft = findViewById(R.id.tvTopbarLeft);
        mTVTopbarRight = findViewById(R.id.tvTopbarRight);
        mTopbarTitle = findViewById(R.id.tvTopBarTitle);
        mTitleLayout = findViewById(R.id.rlTopBarTitle);
        setTopbarButton(pLeftResId, pRightResId);

        OnClickListener btnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener dispatches on the clicked view's id; clicks land on the enclosing
                // layouts, not the image or text views inside them.
                int resId = v.getId();

                if(resId == R.id.rlTopbarLeft) {
                    onTopBarLeftClick(v);
                } else if(resId == R.id.rlTopbarRight) {
                    onTopBarRightClick(v);
                } else if (resId == R.id.rlTopBarTitle){
                    onTopBarTitleClick(v);
                }
            }
        };
        mRLTopbarLeft.setOnClickListener(btnClickListener);
        mRLTopbarRight.setOnClickListener(btnClickListener);
        mTitleLayout.setOnClickListener(btnClickListener);
        mTopbarTitle.setText(getTopbarTitle());

        isInit = true;
    }

    protected void setTopBarColor(int bgColor, int textColor) {
        if(!isInit) {
            return;
        }

        // Both arguments are color values, not resource ids; the background changes only when the
        // layout contains rlTalkTopBar.
        if(findViewById(R.id.rlTalkTopBar) != null){
            findViewById(R.id.rlTalkTopBar).setBackgroundColor(bgColor);
        }

        mTVTopbarLeft.setTextColor(textColor);
        mTVTopbarRight.setTextColor(textColor);
        mTopbarTitle.setTextColor(textColor);

    }

    protected void setTopbarLeftVisibility(int visibility) {
        mRLTopbarLeft.setVisibility(visibility);
    }

    protected void setTopbarRightVisibility(int visibility) {
        mRLTopbarRight.setVisibility(visibility);
    }

    private void setButtonImage() {
        if(mLeftResId == TOP_BUTTON_GONE) {
            mIVTopbarLeft.setVisibility(View.INVISIBLE);
        }
        if(mRightResId == TOP_BUTTON_GONE) {
            mIVTopbarRight.setVisibility(View.INVISIBLE);
        }

        if(mLeftResId > TOP_BUTTON_DEFAULT) {
            mIVTopbarLeft.setVisibility(View.VISIBLE);
            mIVTopbarLeft.setImageResource(mLeftResId);
        }
        if(mRightResId > TOP_BUTTON_DEFAULT) {
            mIVTopbarRight.setVisibility(View.VISIBLE);
            mIVTopbarRight.setImageResource(mRightResId);
        }
    }

    protected void setTopbarButton(int pLeftResId, int pRightResId) {
        mLeftResId = pLeftResId;
        mRightResId = pRightResId;

        // Before initTopbar the image views are null, so the ids are only stored.
        if(mIVTopbarLeft != null && mIVTopbarRight != null)
            setButtonImage();
    }

    protected void setTopbarButton(int pLeftResId, int pRightResId, CharSequence textLeft, CharSequence textRight) {
        mLeftResId = pLeftResId;
        mRightResId = pRightResId;

        if(mIVTopbarLeft != null && mIVTopbarRight != null)
            setButtonImage();

        // Text is set unconditionally, so this overload needs initTopbar to have run first.
        setTopbarButtonText(textLeft, textRight);
    }

    protected void setTopbarButtonText(CharSequence textLeft, CharSequence textRight) {
        mTVTopbarLeft.setText(textLeft);
        mTVTopbarRight.setText(textRight);
    }

    protected void setTopbarTitle(CharSequence topTitle) {
        mTopbarTitle.setVisibility(View.VISIBLE);
        mTopbarTitle.setText(topTitle);
    }

    private UnionDailog mUnionLoadingDailog;
    public void showNetworkLoading() {
        // A dialog still showing from an earlier call is closed before the new one replaces it.
        if(mUnionLoadingDailog != null && mUnionLoadingDailog.isShowing()) {
            mUnionLoadingDailog.dismiss();
        }
        mUnionLoadingDailog = new UnionDailog(this, true);
        // Tapping outside closes the dialog, so it may be gone before dismissLoadingDailog is
        // called.
        mUnionLoadingDailog.setCanceledOnTouchOutside(true);
        mUnionLoadingDailog.show();
    }

    public void dismissLoadingDailog() {
        // Does nothing when no dialog was created or it is already closed.
        if(mUnionLoadingDailog != null && mUnionLoadingDailog.isShowing()) {
            mUnionLoadingDailog.dismiss();
        }
    }

    public void setStatusbar(int color){

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // color is a resource id resolved here; the flag lets the window draw the status bar
        // background so the color shows.
        getWindow().setStatusBarColor(getResources().getColor(color));

    }

}
