/*
 * Turns an error code string into a localized message for display by comparing it with a fixed
 * list of codes and loading the matching string resource from the given context. Exact codes are
 * tested first, then the "999_" form that carries a detail code, and anything else falls through
 * to a generic unknown-error text that shows the raw code.
 */
package com.velvalor.app.web;

import android.content.Context;

import com.velvalor.app.R;

public class UnionServerErrorData {
	/**
	 * Each branch assigns a resource string, so a message is returned for every input. A null
	 * errorCode fails every equals test, skips the guarded contains check and ends in the last
	 * branch, shown as "(null)".
	 */
	public static String getServerErrorCode(Context context, String errorCode) {
		String message = null;
		// The literal goes first in each comparison, so a null errorCode gives false instead of
		// throwing.
		if ("010".equals(errorCode)) {
			message = context.getString(R.string.msg_010);
		} else if ("020".equals(errorCode)) {
			message = context.getString(R.string.msg_020);
		} else if ("030".equals(errorCode)) {
			message = context.getString(R.string.msg_030);
		} else if ("101".equals(errorCode)) {
			message = context.getString(R.string.msg_101);
		} else if ("102".equals(errorCode)) {
			message = context.getString(R.string.msg_102);
		} else if ("103".equals(errorCode)) {
			message = context.getString(R.string.msg_103);
		} else if ("201".equals(errorCode)) {
			message = context.getString(R.string.msg_201);
		} else if ("202".equals(errorCode)) {
			message = context.getString(R.string.msg_202);
		} else if ("203".equals(errorCode)) {
			message = context.getString(R.string.msg_203);
		} else if ("204".equals(errorCode)) {
			message = context.getString(R.string.msg_204);
		} else if ("205".equals(errorCode)) {
			message = context.getString(R.string.msg_205);
		} else if ("206".equals(errorCode)) {
			message = context.getString(R.string.msg_206);
		} else if ("207".equals(errorCode)) {
			message = context.getString(R.string.msg_207);
		} else if ("208".equals(errorCode)) {
			message = context.getString(R.string.msg_208);
		} else if ("209".equals(errorCode)) {
			message = context.getString(R.string.msg_209);
		} else if ("301".equals(errorCode)) {
			message = context.getString(R.string.msg_301);
		} else if ("302".equals(errorCode)) {
			message = context.getString(R.string.msg_302);
		} else if ("303".equals(errorCode)) {
			message = context.getString(R.string.msg_303);
		} else if ("304".equals(errorCode)) {
			message = context.getString(R.string.msg_304);
		} else if ("401".equals(errorCode)) {
			message = context.getString(R.string.msg_401);
		} else if ("402".equals(errorCode)) {
			message = context.getString(R.string.msg_402);
		} else if ("403".equals(errorCode)) {
			message = context.getString(R.string.msg_403);
		} else if ("404".equals(errorCode)) {
			message = context.getString(R.string.msg_404);
		} else if ("405".equals(errorCode)) {
			message = context.getString(R.string.msg_405);
		} else if ("406".equals(errorCode)) {
			message = context.getString(R.string.msg_406);
		} else if ("407".equals(errorCode)) {
			message = context.getString(R.string.msg_407);
		} else if ("408".equals(errorCode)) {
			message = context.getString(R.string.msg_408);
		} else if ("409".equals(errorCode)) {
			message = context.getString(R.string.msg_409);
		} else if ("410".equals(errorCode)) {
			message = context.getString(R.string.msg_410);
		} else if ("411".equals(errorCode)) {
			message = context.getString(R.string.msg_411);
		} else if ("501".equals(errorCode)) {
			message = context.getString(R.string.msg_501);
		} else if ("502".equals(errorCode)) {
			message = context.getString(R.string.msg_502);
		} else if ("503".equals(errorCode)) {
			message = context.getString(R.string.msg_503);
		} else if ("504".equals(errorCode)) {
			message = context.getString(R.string.msg_504);
		} else if ("505".equals(errorCode)) {
			message = context.getString(R.string.msg_505);
		} else if ("506".equals(errorCode)) {
			message = context.getString(R.string.msg_506);
		} else if ("507".equals(errorCode)) {
			message = context.getString(R.string.msg_507);
		} else if ("508".equals(errorCode)) {
			message = context.getString(R.string.msg_508);
		} else if ("599".equals(errorCode)) {
			message = context.getString(R.string.msg_599);
		} else if ("900".equals(errorCode)) {
			message = context.getString(R.string.msg_900);
		} else if ("999".equals(errorCode)) {// 네트워크 연결 불가
			message = context.getString(R.string.msg_failConnection);
		} else if (errorCode != null && errorCode.contains("999_")) {// 앱에서 만든 오류코드, "999_" 뒤의 상세코드를 붙임
			message = context.getString(R.string.msg_askAdmin);
			try {
				// substring(4) drops the first four characters, so "999_404" yields the admin text
				// followed by "[404]". contains matches "999_" anywhere in the string, but the cut
				// always starts at index 4.
				message += "[" + errorCode.substring(4) + "]";
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// An unmatched code such as "123" gives the unknown-error text, then "(123)", a
			// newline, and the admin text.
			message = context.getString(R.string.Err_UnkonwnErr) + "(" + errorCode + ")" + "\n"
					+ context.getString(R.string.msg_askAdmin);
		}
		return message;
	}
}
