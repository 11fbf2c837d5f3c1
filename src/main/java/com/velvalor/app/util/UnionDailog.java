/*
 * Builds one dialog class in two modes chosen by constructor: a spinning loading indicator, or a
 * message dialog whose optional parts (title bar, summary text, text input, checkbox row, right
 * button and, for notices, the button group) start hidden and are shown by the setter methods. The
 * input modes pass the typed text and checkbox state to a UnionDialogLoginListener when confirm is
 * pressed, and cancel dismisses. The running loading animation is kept in mAnimation so dismiss
 * can stop it, and a back-press lock set by the loading constructor can swallow the back key.
 */
package com.velvalor.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalor.app.R;

import java.io.UnsupportedEncodingException;

public class UnionDailog extends Dialog {
    private Context mContext;
    protected Button mBtnLeft;
    protected Button mBtnRight;
    /**
     * The loading animation now running, if any; set by the loading constructor and by setLoading,
     * and reset and cleared by dismiss.
     */
    private Animation mAnimation;
    private TextView mSummaryView;
    private TextView mTitle;
    /**
     * Only the loading constructor assigns this; in the message constructor it stays false, so the
     * back key falls through to Dialog's own handling.
     */
    private boolean mIsBackPressLock;
    private LinearLayout mLLTitleBar;
    private LinearLayout mLLDialogView;
    private LinearLayout lLBtnGroup;
    private Button mMiddleButton;
    /**
     * Read at click time by the confirm handlers, so it may be assigned before or after the
     * handler is attached.
     */
    private UnionDialogLoginListener mUnionDialogLoginListener;
    /**
     * Single text input reused by the login, password and edit-value modes; its text is what the
     * listener receives.
     */
    private EditText mEdPassword;
    private LinearLayout mLLDialogCheckView;
    private CheckBox mCheckBox;
    private TextView llTVNeverShowAgain;
    InputMethodManager imm;
    private int mWindowType;

    public UnionDailog(Context context, boolean isBackPressLock) {
        super(context);
        super.setContentView(R.layout.union_loading_dialog);
        mContext = context;
        mIsBackPressLock = isBackPressLock;
        ImageView loadingAni = this.findViewById(R.id.ivLoadingIndicator);
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_anim);
        loadingAni.startAnimation(mAnimation);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.RESTART);

        // Dims whatever is behind the dialog to 30% and makes the window background transparent so
        // only the layout's own shapes show.
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.3f;
        getWindow().setAttributes(lpWindow);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * With isnoti true the button group is hidden too, giving a message-only dialog with no button
     * to close it.
     */
    public UnionDailog(boolean isnoti, Context context) {
        super(context);
        super.setContentView(R.layout.union_dailog);
        mContext = context;

        mLLTitleBar = this.findViewById(R.id.lLTitleBar);
        mTitle = this.findViewById(R.id.tvTitle);
        mBtnLeft = this.findViewById(R.id.btnLeft);
        mMiddleButton = this.findViewById(R.id.btnMiddle);
        mBtnRight = this.findViewById(R.id.btnRight);
        mSummaryView = this.findViewById(R.id.tvSummary);
        llTVNeverShowAgain = this.findViewById(R.id.llTVNeverShowAgain);
        mLLDialogView = this.findViewById(R.id.lLSdialog);
        mLLDialogCheckView = this.findViewById(R.id.lLNeverShowAgain);
        mEdPassword = this.findViewById(R.id.edPassword);
        mCheckBox = this.findViewById(R.id.llCBNeverShowAgain);
        lLBtnGroup = this.findViewById(R.id.lLBtnGroup);
        // Each optional part starts hidden and each setter below shows only what it fills, so a
        // dialog shows just the pieces its builder asked for.
        mSummaryView.setVisibility(View.GONE);
        mEdPassword.setVisibility(View.GONE);
        mLLTitleBar.setVisibility(View.GONE);
        mTitle.setVisibility(View.GONE);
        mBtnRight.setVisibility(View.GONE);
        mLLDialogCheckView.setVisibility(View.GONE);
        if (isnoti) {
            lLBtnGroup.setVisibility(View.GONE);
            mBtnLeft.setVisibility(View.GONE);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setTitle(String title) {
        mLLTitleBar.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    /**
     * Replaces any earlier click listener; the button does not dismiss the dialog by itself, so
     * the listener must do so if the dialog should close.
     */
    public void setLeftButton(String text, View.OnClickListener listener) {
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(text);
        mBtnLeft.setOnClickListener(listener);
    }

    public void setDescription(String desc) {
        mSummaryView.setVisibility(View.VISIBLE);
        mSummaryView.setText(desc);
    }

    /**
     * With SHOW_FORCED the keyboard stays open until hidden explicitly, which hideKeyboard does
     * through the dialog's window token.
     */
    public void setFocusToEditText() {
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mEdPassword.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void hideKeyboard() {
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The dialog's window token, which also holds when no view in it has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Turns the summary line into an end-aligned byte counter and caps the input at 100 UTF-8
     * bytes, counting bytes rather than characters. Example: 33 Hangul syllables take 99 bytes;
     * typing a 34th gives 102, so the text goes back to the 99-byte version in beforeStr and the
     * counter reads 99/100 bytes.
     */
    public void setTextLengthVisible(boolean istrue) {
        mSummaryView.setVisibility(View.VISIBLE);
        mSummaryView.setGravity(Gravity.END);
        mSummaryView.setPadding(mSummaryView.getPaddingLeft(), 0,
                mSummaryView.getPaddingRight(), 0);

        mEdPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (s.toString().getBytes("UTF-8").length > 100) {
                        mSummaryView.setText(beforeStr.getBytes("UTF-8").length + "/100 bytes");
                        // Restoring the text re-enters this watcher with the shorter text, which
                        // lands in the else branch and writes the same count again.
                        mEdPassword.setText(beforeStr);
                        mEdPassword.setSelection(mEdPassword.getText().toString().length());
                    } else {
                        mSummaryView.setText(s.toString().getBytes("UTF-8").length + "/100 bytes");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeStr = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The initial empty value is always overwritten by beforeTextChanged before onTextChanged
     * reads it.
     */
    String beforeStr = "";

    /**
     * Fills the counter for text already in the input; the watcher only reacts to later edits, so
     * a prefilled value would otherwise show no count until edited.
     */
    public void setTextLength() {
        try {
            mSummaryView.setText(mEdPassword.getText().toString().getBytes("UTF-8").length + "/100 bytes");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setRigntButton(String text, View.OnClickListener listener) {
        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setText(text);
        mBtnRight.setOnClickListener(listener);

    }

    /**
     * Shows the input and checkbox row, makes the right button a confirm that passes the text and
     * checkbox state to the listener, and the left button a cancel that dismisses. Confirm leaves
     * the dialog open.
     */
    public void setLoginRightButton(UnionDialogLoginListener listener) {
        mEdPassword.setVisibility(View.VISIBLE);
        mLLDialogCheckView.setVisibility(View.VISIBLE);
        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setText(mContext.getResources().getString(R.string.confirm));
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnionDialogLoginListener != null)
                    mUnionDialogLoginListener.onUnionDialogLoginListener(mEdPassword.getText().toString(), mCheckBox.isChecked());
            }
        });

        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.cancle));
        mUnionDialogLoginListener = listener;
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Like the login mode, but the input is masked and the checkbox and its label are hidden while
     * their row stays visible; the listener still receives mCheckBox.isChecked(), which the user
     * cannot change here.
     */
    public void setPasswordUnionDialog(UnionDialogLoginListener listener) {
        mEdPassword.setVisibility(View.VISIBLE);
        mEdPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mLLDialogCheckView.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.GONE);
        llTVNeverShowAgain.setVisibility(View.GONE);
        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setText(mContext.getResources().getString(R.string.confirm));
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnionDialogLoginListener != null)
                    mUnionDialogLoginListener.onUnionDialogLoginListener(mEdPassword.getText().toString(), mCheckBox.isChecked());
            }
        });

        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.cancle));
        mUnionDialogLoginListener = listener;
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Prefills the input and selects all of it so typing replaces it; value must not be null
     * because its length sets the selection.
     */
    public void setEditValueUnionDialog(UnionDialogLoginListener listener, String value) {
        mEdPassword.setVisibility(View.VISIBLE);
        mEdPassword.setText(value);
        mEdPassword.setSelection(0, value.length());
        mLLDialogCheckView.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.GONE);
        llTVNeverShowAgain.setVisibility(View.GONE);
        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setText(mContext.getResources().getString(R.string.confirm));
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnionDialogLoginListener != null)
                    mUnionDialogLoginListener.onUnionDialogLoginListener(mEdPassword.getText().toString(), mCheckBox.isChecked());
            }
        });

        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(mContext.getResources().getString(R.string.cancle));
        mUnionDialogLoginListener = listener;
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    // Content views passed in from outside are ignored; the layout is set in the constructors.
    @Override
    public void setContentView(View view) {
    }

    /**
     * Called on confirm with the input's text and whether the checkbox is checked.
     */
    public interface UnionDialogLoginListener {
        void onUnionDialogLoginListener(String password, boolean neversave);
    }

    /**
     * Swaps whatever the content frame holds for a freshly inflated loading layout and starts a
     * new endlessly repeating animation on it, replacing mAnimation so dismiss stops this one. The
     * frame gets a blue background while the inflated child is transparent.
     */
    public void setLoading() {
        FrameLayout content = findViewById(android.R.id.content);
        content.removeAllViews();
        View child = getLayoutInflater().inflate(R.layout.union_loading_dialog, null);
        child.setBackground(new ColorDrawable(Color.TRANSPARENT));
        content.addView(child);
        content.setBackground(new ColorDrawable(Color.BLUE));
        ImageView loadingIndicator = child.findViewById(R.id.ivLoadingIndicator);
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_anim);
        mAnimation.setRepeatCount(Animation.INFINITE);
        loadingIndicator.startAnimation(mAnimation);
    }

    @Override
    public void onBackPressed() {
        // When locked, back is ignored entirely, even if the dialog is cancelable.
        if (!mIsBackPressLock) {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // Resetting and nulling the animation stops the spinner and makes a second dismiss skip
        // this step.
        if (mAnimation != null) {
            mAnimation.reset();
            mAnimation = null;
        }
        super.dismiss();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }
}
