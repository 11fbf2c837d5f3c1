/*
 * Binds a list of MobileKeyVo entries to card-shaped rows. Each row gets a background and texts
 * chosen by its key type (normal, temporary, empty or none), with drawables and text colors picked
 * by SharedManager.isVirdiApp(). Row views are recycled through a ViewHolder stored as the view
 * tag, so each type branch must set or clear the texts it shows. Taps on a card are forwarded to
 * the Handler given to the constructor, as a Message carrying the row position and the tapped card
 * view. applyNewLineCharacter then wraps the company name to the card width.
 */
package com.velvalor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalor.app.util.MobileKeyVo;

import java.util.ArrayList;

public class KeyListAdapter extends ArrayAdapter<MobileKeyVo> {

    Context context;
    LayoutInflater inflater = null;
    int resourceId;
    ArrayList<MobileKeyVo> items;
    Handler mHandler;

    /**
     * textViewResourceId is used as the row layout inflated in getView, not as a text view id; the
     * inflater is fetched once here.
     */
    public KeyListAdapter(Context context, int textViewResourceId, ArrayList<MobileKeyVo> items, Handler mHandler) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.resourceId = textViewResourceId;
        this.items = items;
        this.mHandler = mHandler;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    };

    float xStart,xEnd;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;

        // A new row is inflated and its views are looked up once. The text colors are set only
        // here, because they depend on the app check and not on the item.
        if (v == null) {
            v = inflater.inflate(resourceId, null);
            holder = new ViewHolder();

            holder.rlCard = v.findViewById(R.id.rlCard);
            holder.tvCardnum = v.findViewById(R.id.tvCardnum);
            holder.tvNickname = v.findViewById(R.id.tvNickname);
            holder.tvExpireDate = v.findViewById(R.id.tvExpireDate);
            holder.tvExpireDateTitle = v.findViewById(R.id.tvExpireDateTitle);
            if(SharedManager.isVirdiApp()){
                holder.tvCardnum.setTextColor(Color.BLACK);
                holder.tvNickname.setTextColor(Color.BLACK);
                holder.tvExpireDateTitle.setTextColor(Color.BLACK);
                holder.tvExpireDate.setTextColor(Color.BLACK);
            }else{
                holder.tvCardnum.setTextColor(Color.WHITE);
                holder.tvNickname.setTextColor(Color.WHITE);
                holder.tvExpireDateTitle.setTextColor(Color.WHITE);
                holder.tvExpireDate.setTextColor(Color.WHITE);
            }
            holder.tvKeyNo = v.findViewById(R.id.tvKeyNo);
            holder.tvKeyPosition = v.findViewById(R.id.tvKeyPosition);

            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        // A fresh listener is attached on every bind, so the captured position matches the item
        // now shown in a recycled row.
        holder.rlCard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Message.obtain takes a pooled message. arg1 is the row index and obj is the
                // tapped rlCard, whose tag holds the key type set at the end of getView.
                Message msg = Message.obtain();
                msg.arg1 = position;
                msg.obj = v;
                mHandler.sendMessage(msg);

            }
        });

        if(MobileKeyVo.NORMAL_CARD.equals(items.get(position).getKeytype())) {
            String start = items.get(position).getBvaliddt();
            String end = items.get(position).getEvaliddt();

            // bvaliddt and evaliddt must hold at least 12 characters, read at fixed positions; for
            // example "123456789012" becomes "1234.56.78 90:12". The newline and tabs put the end
            // time on a second, indented line.
            String validdt =
                    start.substring(0, 4) + "." + start.substring(4, 6) + "." + start.substring(6, 8) + " " + start.substring(8, 10) + ":" + start.substring(10, 12)
                            + "\n\t\t\t\t\t\t~ "
                            + end.substring(0, 4) + "." + end.substring(4, 6) + "." + end.substring(6, 8) + " " + end.substring(8, 10) + ":" + end.substring(10, 12);

            String userid = items.get(position).getUserid();

            // The card shows four digits. Values above 9999 keep their last four characters, so
            // "123456" gives "3456". Smaller values lose leading zeros through parseInt and are
            // padded back, so "7" gives "0007". A non-numeric userid makes parseInt throw
            // NumberFormatException.
            if (Integer.parseInt(userid) > 9999) {
                userid = userid.substring(userid.length() - 4, userid.length());
            } else {
                userid = "" + Integer.parseInt(userid);
                while(userid.length() < 4){
                    userid = "0" + userid;
                }
            }
            String cardNum = "**** **** **** " + userid;

            if(SharedManager.isVirdiApp()){
                holder.rlCard.setBackgroundResource(R.drawable.card_key_user_v);
            }else{
                holder.rlCard.setBackgroundResource(R.drawable.card_key_user_n);
            }


            holder.tvCardnum.setText(cardNum);
            holder.tvNickname.setText(items.get(position).getCompanyname());
            // Must follow setText, because applyNewLineCharacter reads the text back from the
            // view.
            applyNewLineCharacter(holder.tvNickname, holder.rlCard);
            holder.tvExpireDate.setText(validdt);
            holder.tvExpireDateTitle.setText("|" + context.getString(R.string.expirationDate));
            holder.tvKeyNo.setText(items.get(position).getKeyno());


        }else if(MobileKeyVo.TEMP_CARD.equals(items.get(position).getKeytype())){
            String start = items.get(position).getBvaliddt();
            String end = items.get(position).getEvaliddt();

            // Same fixed-position formatting as for normal cards.
            String validdt =
                    start.substring(0, 4) + "." + start.substring(4, 6) + "." + start.substring(6, 8) + " " + start.substring(8, 10) + ":" + start.substring(10, 12)
                            + "\n\t\t\t\t\t\t~ "
                            + end.substring(0, 4) + "." + end.substring(4, 6) + "." + end.substring(6, 8) + " " + end.substring(8, 10) + ":" + end.substring(10, 12);

            // The first five characters of terminalname are dropped. The rest is treated as a
            // number and trimmed or padded to four digits, as for userid.
            String terminalname = items.get(position).getTerminalname().substring(5);

            if (Integer.parseInt(terminalname) > 9999) {
                terminalname = terminalname.substring(terminalname.length() - 4, terminalname.length());
            } else {
                terminalname = "" + Integer.parseInt(terminalname);
                while(terminalname.length() < 4){
                    terminalname = "0" + terminalname;
                }
            }
            String cardNum = "**** **** **** " + terminalname;

            if(SharedManager.isVirdiApp()){
                holder.rlCard.setBackgroundResource(R.drawable.card_key_guesst_v);
            }else{
                holder.rlCard.setBackgroundResource(R.drawable.card_key_guesst_n);
            }

            holder.tvCardnum.setText(cardNum);
            holder.tvNickname.setText(items.get(position).getCompanyname());
            applyNewLineCharacter(holder.tvNickname, holder.rlCard);
            holder.tvExpireDate.setText(validdt);
            holder.tvExpireDateTitle.setText("|" + context.getString(R.string.expirationDate));
            holder.tvKeyNo.setText(items.get(position).getKeyno());

        }else if(MobileKeyVo.EMPTY_CARD.equals(items.get(position).getKeytype())) {

            if(SharedManager.isVirdiApp()){
                holder.rlCard.setBackgroundResource(R.drawable.card_key_sub_v);
            }else{
                holder.rlCard.setBackgroundResource(R.drawable.card_key_sub_n);
            }

            // Empty rows clear the texts, tvKeyNo too, so a recycled row keeps no key number.
            holder.tvKeyNo.setText("");
            holder.tvCardnum.setText("");
            holder.tvNickname.setText("");
            holder.tvExpireDate.setText("");
            holder.tvExpireDateTitle.setText("");

        }else if(MobileKeyVo.NO_CARD.equals(items.get(position).getKeytype())){


            if(SharedManager.isVirdiApp()){
                holder.rlCard.setBackgroundResource(R.drawable.card_key_mass_v);
            }else{
                holder.rlCard.setBackgroundResource(R.drawable.card_key_mass_n);
            }
            holder.tvCardnum.setText("");
            holder.tvNickname.setText("");
            holder.tvExpireDate.setText("");
            holder.tvExpireDateTitle.setText("");

            // For NO_CARD the expiration title is hidden entirely instead of only being emptied.
            holder.tvExpireDateTitle.setVisibility(View.GONE);

        }


        // The row's position is stored as text on the row.
        holder.tvKeyPosition.setText(""+position);

        // The card view's tag carries the key type, so the Handler, which gets this view as
        // msg.obj, can tell which kind of card was tapped.
        holder.rlCard.setTag(items.get(position).getKeytype());

        return v;
    }


    // Breaks the text to fit the card width; anything beyond two lines is cut off with "...".
    private void applyNewLineCharacter(TextView textView, RelativeLayout bg) {
        Paint paint = textView.getPaint();
        String text = (String) textView.getText();


        // The available width is the card's layout width minus the text view's left and right
        // margins, so the card needs an explicit pixel width in its layout params.
        int frameWidth= bg.getLayoutParams().width;
        frameWidth = frameWidth - (((RelativeLayout.LayoutParams)textView.getLayoutParams()).leftMargin + ((RelativeLayout.LayoutParams)textView.getLayoutParams()).rightMargin);
        int start = 0;
        // breakText with measureForwards returns how many leading characters fit in frameWidth.
        int end = paint.breakText(text, true, frameWidth, null);
        String rtn = text.substring(start, end);
        int lineCount = 1;
        // Each pass drops the characters already placed and appends the next slice that fits,
        // after a newline.
        while(true) {
            start = end;
            text = text.substring(start);
            if(text.length() == 0){
                break;
            }
            lineCount+=1;
            // Reaching a third line replaces the last two characters placed with "...". With 12
            // characters per line and a 30-character name, lines of 12 and 12 are built and 6
            // remain, so the result is 12 characters, a newline, 10 characters and "...".
            if(lineCount == 3){
                rtn = rtn.substring(0, rtn.length() - 2);
                rtn += "...";
                break;
            }
            end = paint.breakText(text, true, frameWidth, null);
            rtn += "\n" + text.substring(0, end);
        }
        textView.setText(rtn);
        // Two lines are set even when the name fits on one, so a one-line name still takes up two
        // lines.
        textView.setLines(2);
    }

    /**
     * Cached child views of one row, kept in the row's tag so findViewById runs only when the row
     * is inflated.
     */
    public static class ViewHolder {
        public RelativeLayout rlCard;
        public TextView tvCardnum;
        public TextView tvNickname;
        public TextView tvExpireDate;
        public TextView tvExpireDateTitle;
        public TextView tvKeyNo;
        public TextView tvKeyPosition;
    }
}
