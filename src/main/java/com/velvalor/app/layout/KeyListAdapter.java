/*
 * Fills a list with one card view per MobileKeyVo and reports taps on a card to a Handler supplied
 * by the caller. Rows are recycled through a ViewHolder kept in each view's tag: the holder's
 * views are looked up once per inflation, and every call then sets the texts and background for
 * the item's key type. Normal and temporary keys show a validity period and a masked number ending
 * in four digits, built from the user id or the terminal name. Empty and no-card slots show only a
 * background. The company name is wrapped by applyNewLineCharacter to at most two lines that end
 * in an ellipsis.
 */
package com.velvalor.app.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.ManagerApplication;
import com.velvalor.app.R;
import com.velvalor.app.util.MobileKeyVo;
import com.velvalor.app.util.Trace;

import java.util.ArrayList;

public class KeyListAdapter extends ArrayAdapter<MobileKeyVo>
{
	LayoutInflater inflater = null;
	Context context;
	int resourceId;
	/**
	 * The list given to the superclass, indexed directly by position when each row is filled.
	 */
	ArrayList<MobileKeyVo> items;
	/**
	 * Receives one Message for each card tap.
	 */
	Handler mHandler;
	float xStart, xEnd;

	public KeyListAdapter(Context context, int resourceId, ArrayList<MobileKeyVo> items, Handler mHandler)
	{
		super(context, resourceId, items);
		Trace.d("KeyListAdapter");

		this.context = context;
		this.resourceId = resourceId;
		this.items = items;
		this.mHandler = mHandler;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static class ViewHolder
	{
		public RelativeLayout rlCard;
		public TextView tvCardnum, tvNickname, tvExpireDate, tvExpireDateTitle, tvKeyNo, tvKeyPosition;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder viewHolder;

		if (rowView == null)
		{
			// Text colours are set only when a row is first inflated, because they depend on the
			// app flavour and not on the item.
			rowView = inflater.inflate(resourceId, null);
			viewHolder = new ViewHolder();

			viewHolder.rlCard = rowView.findViewById(R.id.rlCard);

			viewHolder.tvCardnum = rowView.findViewById(R.id.tvCardnum);
			viewHolder.tvNickname = rowView.findViewById(R.id.tvNickname);
			viewHolder.tvExpireDate = rowView.findViewById(R.id.tvExpireDate);
			viewHolder.tvExpireDateTitle = rowView.findViewById(R.id.tvExpireDateTitle);
			if(ManagerApplication.isVirdiApp()) {
				viewHolder.tvCardnum.setTextColor(Color.BLACK);
				viewHolder.tvNickname.setTextColor(Color.BLACK);
				viewHolder.tvExpireDateTitle.setTextColor(Color.BLACK);
				viewHolder.tvExpireDate.setTextColor(Color.BLACK);
			}
			else {
				viewHolder.tvCardnum.setTextColor(Color.WHITE);
				viewHolder.tvNickname.setTextColor(Color.WHITE);
				viewHolder.tvExpireDateTitle.setTextColor(Color.WHITE);
				viewHolder.tvExpireDate.setTextColor(Color.WHITE);
			}
			viewHolder.tvKeyNo = rowView.findViewById(R.id.tvKeyNo);
			viewHolder.tvKeyPosition = rowView.findViewById(R.id.tvKeyPosition);

			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// The listener is rebound on every call because a recycled view may carry an older
		// position. The message has what CARD_HANDLER, arg1 the list position and obj the tapped
		// card view.
		viewHolder.rlCard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Message msg = Message.obtain();
				msg.what = MainActivity.CARD_HANDLER;
				msg.arg1 = position;
				msg.obj = v;
				mHandler.sendMessage(msg);
			}
		});

		// Both dates must hold at least 12 characters, split 4-2-2-2-2; for example,
		// "abcdefghijkl" becomes "abcd.ef.gh ij:kl", and the end date goes on a second, indented
		// line after "~ ".
		if(MobileKeyVo.NORMAL_CARD.equals(items.get(position).getKeytype())) {
			String bvaliddt = items.get(position).getBvaliddt();
			String evaliddt = items.get(position).getEvaliddt();
			String keyExpire = bvaliddt.substring(0, 4) + "." + bvaliddt.substring(4, 6) + "." + bvaliddt.substring(6, 8)
					+ " " + bvaliddt.substring(8, 10) + ":" + bvaliddt.substring(10, 12) + "\n\t\t\t\t\t\t~ "
					+ evaliddt.substring(0, 4) + "." + evaliddt.substring(4, 6) + "." + evaliddt.substring(6, 8)
					+ " " + evaliddt.substring(8, 10) + ":" + evaliddt.substring(10, 12);
			String keyHead = "";
			String userid = items.get(position).getUserid();
			// A user id longer than four characters (a number above 9999, or the 20-character id of
			// the longer user packet) keeps its last four characters; a shorter one must parse as an
			// int and is zero-padded to four: "123456" gives 3456, and "42" gives 0042.
			if(userid.length() > 4 || Integer.parseInt(userid) > 9999)
				keyHead = userid.substring(userid.length() - 4, userid.length());
			else {
				keyHead = (""+Integer.parseInt(userid));
				while(keyHead.length() < 4)
					keyHead = '0'+ keyHead;
			}
			String keyNo = "**** **** **** "+ keyHead;

			if(ManagerApplication.isVirdiApp())
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_user_v);
			else
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_user_n);
			viewHolder.tvCardnum.setText(keyNo);
			viewHolder.tvNickname.setText(items.get(position).getCompanyname());
			applyNewLineCharacter(viewHolder.tvNickname, viewHolder.rlCard);
			viewHolder.tvExpireDate.setText(keyExpire);
			viewHolder.tvExpireDateTitle.setText("|"+ context.getString(R.string.expirationDate));
			viewHolder.tvKeyNo.setText(items.get(position).getKeyno());
		}
		else if(MobileKeyVo.TEMP_CARD.equals(items.get(position).getKeytype())) {
			String bvaliddt = items.get(position).getBvaliddt();
			String evaliddt = items.get(position).getEvaliddt();
			String keyExpire = bvaliddt.substring(0, 4) + "." + bvaliddt.substring(4, 6) + "." + bvaliddt.substring(6, 8)
					+ " " + bvaliddt.substring(8, 10) + ":" + bvaliddt.substring(10, 12) + "\n\t\t\t\t\t\t~ "
					+ evaliddt.substring(0, 4) + "." + evaliddt.substring(4, 6) + "." + evaliddt.substring(6, 8)
					+ " " + evaliddt.substring(8, 10) + ":" + evaliddt.substring(10, 12);
			String keyHead = "";
			// The first five characters of the terminal name are dropped, and the rest must parse
			// as an int: "123456" keeps its last four as 3456, while "7" is zero-padded to 0007.
			String terminalname = items.get(position).getTerminalname().substring(5);
			if(Integer.parseInt(terminalname) > 9999)
				keyHead = terminalname.substring(terminalname.length() - 4, terminalname.length());
			else {
				keyHead = (""+Integer.parseInt(terminalname));
				while(keyHead.length() < 4)
					keyHead = '0'+ keyHead;
			}
			String keyNo = "**** **** **** "+ keyHead;

			if(ManagerApplication.isVirdiApp())
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_guesst_v);
			else
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_guesst_n);
			viewHolder.tvCardnum.setText(keyNo);
			viewHolder.tvNickname.setText(items.get(position).getCompanyname());
			applyNewLineCharacter(viewHolder.tvNickname, viewHolder.rlCard);
			viewHolder.tvExpireDate.setText(keyExpire);
			viewHolder.tvExpireDateTitle.setText("|"+ context.getString(R.string.expirationDate));
			viewHolder.tvKeyNo.setText(items.get(position).getKeyno());
		}
		else if(MobileKeyVo.EMPTY_CARD.equals(items.get(position).getKeytype())) {
			if(ManagerApplication.isVirdiApp())
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_sub_v);
			else
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_sub_n);
			// Blank slots clear the card texts and the hidden key number, so a recycled view keeps
			// nothing from a previous card.
			viewHolder.tvKeyNo.setText("");
			viewHolder.tvCardnum.setText("");
			viewHolder.tvNickname.setText("");
			viewHolder.tvExpireDate.setText("");
			viewHolder.tvExpireDateTitle.setText("");
		}
		else if(MobileKeyVo.NO_CARD.equals(items.get(position).getKeytype())) {
			if(ManagerApplication.isVirdiApp())
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_mass_v);
			else
				viewHolder.rlCard.setBackgroundResource(R.drawable.card_key_mass_n);
			viewHolder.tvCardnum.setText("");
			viewHolder.tvNickname.setText("");
			viewHolder.tvExpireDate.setText("");
			viewHolder.tvExpireDateTitle.setText("");
			viewHolder.tvExpireDateTitle.setVisibility(View.GONE);
		}
		// The position as text and the key type as the card's tag let code that holds the card
		// view, as in msg.obj, tell which slot and kind was tapped.
		viewHolder.tvKeyPosition.setText(position +"");
		viewHolder.rlCard.setTag(items.get(position).getKeytype());

		return rowView;
	}

	/**
	 * Fits the view's text into at most two lines of the card's width, adding explicit line breaks
	 * and an ellipsis when it would need a third.
	 */
	private void applyNewLineCharacter(TextView tv, RelativeLayout rl) {
		Paint p = tv.getPaint();
		String text = (String) tv.getText();

		// The width is the card's layout-params width minus the text view's left and right
		// margins, read from parameters rather than from a measured size.
		float width = rl.getLayoutParams().width - (((RelativeLayout.LayoutParams)tv.
				getLayoutParams()).leftMargin +((RelativeLayout.
				LayoutParams)tv.getLayoutParams()).rightMargin);

		// breakText returns how many leading characters fit in the width, measured forward.
		int nTextLen = p.breakText(text, true, width, null);
		String newText = text.substring(0, nTextLen);
		int line = 1;

		while (true) {
			text =  text.substring(nTextLen);

			if(text.length() == 0)
				break;

			line++;
			// With room for four characters, "ABCDEFGHIJ" becomes "ABCD\nEFGH"; the leftover "IJ"
			// would need a third line, so the last two characters are replaced: "ABCD\nEF...".
			if(line == 3) {
				newText = newText.substring(0, newText.length() - 2) + "...";
				break;
			}

			nTextLen = p.breakText(text, true, width, null);
			newText += "\n" + text.substring(0, nTextLen);
		}

		tv.setText(newText);
		// Two lines are fixed even for a one-line name, so every card keeps the same text height.
		tv.setLines(2);
	}
}
