/*
 * Renders a comment thread, one row per comment, with author, time, a date line and a message
 * bubble. Each row also reads the previous comment, so the date line appears only where the
 * calendar day changes from the row above; this depends on the list being in display order.
 * Ordinary messages go into a bubble coloured by the author's user type. Notifications replace the
 * author name with italic text and hide the bubble. The user's own comments are right-aligned in a
 * distinct bubble.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.Comment;
import com.elrimex.enginemanager.classes.DateTimeParsed;
import com.elrimex.enginemanager.utils.DateTimeUtils;
import com.elrimex.enginemanager.utils.StringParseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CommentArrayAdapter extends ArrayAdapter<Comment> {
    Context context;

    public CommentArrayAdapter(Context context, ArrayList<Comment> obj) {
        super(context, 0, obj);
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        final Comment comment = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_comment, parent,
                    false);

        final TextView labelTime = (TextView) convertView.findViewById(R.id.labelTime);
        final TextView labelName = (TextView) convertView.findViewById(R.id.labelName);
        final TextView labelDate = (TextView) convertView.findViewById(R.id.labelDate);
        final TextView labelComment = (TextView) convertView.findViewById(R.id.labelCommentBox);

        // Own comments are labelled Me regardless of name; an empty name shows - .
        if(!"".equals(comment.getName())) {
            if(comment.isMe())
                labelName.setText("Me");
            else
                labelName.setText(comment.getName());
        }
        else
            labelName.setText("-");

        // A zero timestamp leaves the time text empty and skips the date logic entirely.
        if(comment.getDateTime() != 0){

            // Convert epoch time to an object of the DatetimeParsed class
            Calendar c = Calendar.getInstance();
            // Timestamps are epoch seconds, so they are multiplied by 1000; the long literal makes
            // the product a long millisecond count.
            c.setTimeInMillis(comment.getDateTime() * 1000L);
            DateTimeParsed dateTimeParsed = new DateTimeParsed(c);

            // Check the current comment's date against that of the previous comment
            if(position != 0){
                Calendar c2 = Calendar.getInstance();
                c2.setTimeInMillis(getItem(position - 1).getDateTime() * 1000L);

                // Day, month and year must all match for the date to be hidden, so two comments on
                // the same day of the month but in different months each still show a date.
                if(c.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) &
                        c.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &
                        c.get(Calendar.YEAR) == c2.get(Calendar.YEAR)){
                    // Date is the same, hide the date
                    labelDate.setVisibility(View.GONE);
                }
                else{
                    // If the date is different, update the date text
                    labelDate.setVisibility(View.VISIBLE);
                    labelDate.setText(DateTimeUtils.monthToString(dateTimeParsed.getMonthInt()) + " " +
                            dateTimeParsed.getDayString() + ", " +
                            dateTimeParsed.getYearString());
                }
            }
            else{
                // If the comment is the first in the list, always show its date
                labelDate.setVisibility(View.VISIBLE);
                labelDate.setText(DateTimeUtils.monthToString(dateTimeParsed.getMonthInt()) + " " +
                        dateTimeParsed.getDayString() + ", " +
                        dateTimeParsed.getYearString());
            }

            // Set the time text
            labelTime.setText(dateTimeParsed.getHourString() + ":" + dateTimeParsed.getMinuteString() + " " +
                    dateTimeParsed.getAmPmString());
        }
        else
            labelTime.setText("");


        if(!"".equals(comment.getMessage())){
            // Notifications and messages share the message text; isNotification decides whether it
            // goes in the bubble or replaces the name line.
            if(!comment.isNotification()) {
                labelName.setTypeface(null, Typeface.BOLD);
                labelComment.setVisibility(View.VISIBLE);
                labelComment.setText(StringParseUtils.decodeUnicode(comment.getMessage()));

                HashMap<Integer, Integer> bubbleColorMap = new HashMap<>();
                bubbleColorMap.put(0, R.drawable.comment_box_deleted);
                bubbleColorMap.put(5, R.drawable.comment_box_mro);
                bubbleColorMap.put(6, R.drawable.comment_box_view_only);
                bubbleColorMap.put(7, R.drawable.comment_box_can_edit);
                bubbleColorMap.put(8, R.drawable.comment_box_admin);

                // User types 0 and 5 to 8 each pick a bubble drawable; for the user's own comments
                // this is replaced further down by the me bubble.
                labelComment.setBackgroundResource(bubbleColorMap.get(comment.getUserType()));
            }
            else{
                labelComment.setVisibility(View.GONE);
                labelName.setTypeface(null, Typeface.ITALIC);
                // The notification text overwrites the name set above, in italics.
                labelName.setText(comment.getMessage());
            }
        }

        LinearLayout layoutTopLine = (LinearLayout)convertView.findViewById(R.id.layoutTopLine);
        // One params object is shared by the bubble and the top line, so both get the same side
        // and margins.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);

        if(comment.isMe()){
            // Own comments sit on the right with a 100 px left margin, and their bubble is set
            // after the user-type bubble so the me style always wins.
            param.gravity = Gravity.RIGHT;
            param.leftMargin = 100;
            param.rightMargin = 0;
            labelComment.setLayoutParams(param);
            labelComment.setBackgroundResource(R.drawable.comment_box_me);
            layoutTopLine.setLayoutParams(param);
        }
        else{
            // Other people's comments sit on the left, with the margin moved to the right side.
            param.rightMargin = 100;
            param.leftMargin = 0;
            param.gravity = Gravity.LEFT;
            labelComment.setLayoutParams(param);
            layoutTopLine.setLayoutParams(param);
        }
        return convertView;
    }
}
