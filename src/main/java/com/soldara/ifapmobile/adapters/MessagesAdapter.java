/*
 * Turns a list of messages into list rows with date, subject and body, giving read and unread
 * messages different backgrounds. Rows use the holder pattern: views are inflated and looked up
 * once, stored in the row tag, and reused when the list recycles the row.
 */
package com.soldara.ifapmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.models.Message;

import java.util.List;

public class MessagesAdapter extends ArrayAdapter<Message> {
    private final Context context;
    /**
     * This is the same list handed to ArrayAdapter, so getView reads the items the superclass
     * counts.
     */
    private final List<Message> messages;

    public MessagesAdapter(Context context, List<Message> messages) {
        super(context, R.layout.messages_list_row, messages);
        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        MessageHolder messageHolder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.messages_list_row, null);
            messageHolder = new MessageHolder();
            messageHolder.itemLayout = (LinearLayout) rowView.findViewById(R.id.item_messages);
            messageHolder.dateView = (TextView) rowView
                    .findViewById(R.id.dateTextView);
            messageHolder.titleView = (TextView) rowView
                    .findViewById(R.id.titleTextView);
            messageHolder.descriptionView = (TextView) rowView
                    .findViewById(R.id.descriptionTextView);

            rowView.setTag(messageHolder);
        } else {
            messageHolder = (MessageHolder) rowView.getTag();
        }

        Message message = messages.get(position);
        // Read messages get white_background and unread ones get background_message_read. Both
        // branches set a colour, so recycled rows never keep the previous message's colour.
        if(message.isReaded()) {
            messageHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white_background));
        } else {
            messageHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.background_message_read));
        }
        String dateVal = message.getDate();
        // Drops the date's final character, so a value of n characters shows n-1. The date must be
        // non-empty, since substring(0, -1) throws.
        dateVal = dateVal.substring(0, dateVal.length() -1);
        messageHolder.dateView.setText(dateVal);
        messageHolder.titleView.setText(message.getSubject());
        messageHolder.descriptionView.setText(message.getMessageBody());

        return rowView;
    }

    static class MessageHolder {
        LinearLayout itemLayout;
        TextView dateView;
        TextView titleView;
        TextView descriptionView;
    }
}
