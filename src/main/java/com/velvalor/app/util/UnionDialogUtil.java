/*
 * Static factories that build preset UnionDailog message and input dialogs for the caller to show.
 * Each call makes a new dialog through the message constructor and turns off both back-key cancel
 * and outside-touch cancel, so it closes only through its buttons or code. The factories differ
 * only in which setters they call: one confirm button, confirm plus cancel, a confirm that just
 * closes, a titled login, password or edit-value input, or a buttonless notice.
 */
package com.velvalor.app.util;

import android.content.Context;
import android.view.View;

import com.velvalor.app.R;

public class UnionDialogUtil {
    /**
     * Holds the dialog from the most recent getErrorNotiUnionDialog call. Each dialog's button
     * closes that dialog itself, whichever one this field holds by then.
     */
    static UnionDailog mErrorUnionDialog;
    /**
     * The confirm button runs the caller's listener and nothing else, so that listener must
     * dismiss the dialog if it should close.
     */
    public static UnionDailog getNotiUnionDialog(Context context, String msg, final View.OnClickListener listener) {
        UnionDailog unionDialog = new UnionDailog(false, context);
        unionDialog.setCancelable(false);
        unionDialog.setCanceledOnTouchOutside(false);
        unionDialog.setLeftButton(context.getResources().getString(R.string.confirm), listener);
        unionDialog.setDescription(msg);
        return unionDialog;
    }

    // 두개의 버튼을 가진
    public static UnionDailog getNotiTwoButtonUnionDialog(Context context, String msg, final View.OnClickListener listener) {
        // Declared final so the cancel handler can capture it; confirm runs the caller's listener
        // while cancel only dismisses.
        final UnionDailog unionDialog = new UnionDailog(false, context);
        unionDialog.setCancelable(false);
        unionDialog.setCanceledOnTouchOutside(false);
        unionDialog.setLeftButton(context.getResources().getString(R.string.confirm), listener);
        unionDialog.setRigntButton(context.getResources().getString(R.string.cancle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unionDialog.dismiss();
            }
        });
        unionDialog.setDescription(msg);
        return unionDialog;
    }

    /**
     * Takes no callback: the confirm button's only effect is closing the dialog.
     */
    public static UnionDailog getErrorNotiUnionDialog(Context context, String msg) {
        final UnionDailog errorDialog = mErrorUnionDialog = new UnionDailog(false, context);
        mErrorUnionDialog.setCancelable(false);
        mErrorUnionDialog.setCanceledOnTouchOutside(false);
        mErrorUnionDialog.setLeftButton(context.getResources().getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        mErrorUnionDialog.setDescription(msg);
        return mErrorUnionDialog;
    }

    /**
     * Confirm reports the entered text and checkbox state to listener; cancel dismisses.
     */
    public static UnionDailog getLoginUnionDialog(Context context, UnionDailog.UnionDialogLoginListener listener) {
        UnionDailog unionDialog = new UnionDailog(false, context);
        unionDialog.setCancelable(false);
        unionDialog.setCanceledOnTouchOutside(false);
        unionDialog.setTitle(context.getResources().getString(R.string.login_title));
        unionDialog.setLoginRightButton(listener);
        return unionDialog;
    }

    public static UnionDailog getPasswordUnionDialog(Context context, UnionDailog.UnionDialogLoginListener listener) {
        UnionDailog unionDialog = new UnionDailog(false, context);
        unionDialog.setCancelable(false);
        unionDialog.setCanceledOnTouchOutside(false);
        unionDialog.setTitle(context.getResources().getString(R.string.msg_inputpassword));
        unionDialog.setPasswordUnionDialog(listener);

        return unionDialog;
    }

    public static UnionDailog getEditValueUnionDialog(Context context, String value, UnionDailog.UnionDialogLoginListener listener) {
        UnionDailog unionDialog = new UnionDailog(false, context);
        unionDialog.setCancelable(false);
        unionDialog.setCanceledOnTouchOutside(false);
        unionDialog.setTitle(context.getResources().getString(R.string.clientName));
        unionDialog.setEditValueUnionDialog(listener, value);
        // The byte counter's watcher is attached after the value is set, so setTextLength must
        // then fill in the count for the prefilled text.
        unionDialog.setTextLengthVisible(true);
        unionDialog.setTextLength();
        return unionDialog;
    }

    public static UnionDailog getNotiDialog(Context context, String msg) {
        // With no buttons and cancel disabled, this notice stays up until code dismisses it.
        UnionDailog unionDialog = new UnionDailog(true, context);
        unionDialog.setCancelable(false);
        unionDialog.setCanceledOnTouchOutside(false);
        unionDialog.setDescription(msg);
        return unionDialog;
    }
}
