package com.zenvalix.x318.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvalix.x318.dao.InviteMessage;
import com.zenvalix.x318.utils.DateUtils2;

import java.util.List;

/**
 * Rows of received friend requests: sender, reason and time.
 */
public class FriendRequestAdapter extends ArrayAdapter<InviteMessage> {

    public FriendRequestAdapter(Context context, int resource, List<InviteMessage> messages) {
        super(context, resource, messages);
    }

    // TODO(chat): accepting or refusing a request (no call for it in the chat stand-in yet).
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout row;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = DialogViews.dp(context, 12);
            row.setPadding(pad, pad, pad, pad);
            row.addView(DialogViews.text(context, "", 16, DialogViews.TEXT_COLOR));
            row.addView(DialogViews.text(context, "", 14, DialogViews.HINT_COLOR));
            row.addView(DialogViews.text(context, "", 12, DialogViews.HINT_COLOR));
        }
        InviteMessage message = getItem(position);
        ((TextView) row.getChildAt(0)).setText(message.getFrom());
        String reason = message.getReason();
        ((TextView) row.getChildAt(1)).setText(reason == null || reason.isEmpty() ? "请求添加你为好友" : reason);
        ((TextView) row.getChildAt(2)).setText(DateUtils2.formatTime(message.getTime()));
        return row;
    }
}
