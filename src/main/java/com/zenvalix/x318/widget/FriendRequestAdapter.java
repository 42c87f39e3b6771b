package com.zenvalix.x318.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.dao.InviteMessage;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.db.InviteMessageDao;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserManager;

import java.util.List;

/**
 * Rows of received friend requests: sender, reason and time, then "拒绝"/"同意" while the request
 * is not answered, or what the answer was. Accepting makes the sender a friend.
 */
public class FriendRequestAdapter extends ArrayAdapter<InviteMessage> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FriendRequestAdapter(Context context, int resource, List<InviteMessage> messages) {
        super(context, resource, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final LinearLayout row;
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
            row.addView(DialogViews.text(context, "", 14, DialogViews.HINT_COLOR));
            row.addView(DialogViews.buttons(context, "拒绝", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer((InviteMessage) row.getTag(), false);
                }
            }, "同意", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer((InviteMessage) row.getTag(), true);
                }
            }));
        }
        InviteMessage message = getItem(position);
        row.setTag(message);
        User sender = UserManager.getLocalUser(message.getFrom());
        ((TextView) row.getChildAt(0)).setText(sender != null && sender.getName() != null
                ? sender.getName() : message.getFrom());
        String reason = message.getReason();
        ((TextView) row.getChildAt(1)).setText(reason == null || reason.isEmpty() ? "请求添加你为好友" : reason);
        ((TextView) row.getChildAt(2)).setText(DateUtils.formatTime(message.getTime()));
        boolean answered = message.getStatus() != InviteMessageDao.STATUS_NEW;
        TextView state = (TextView) row.getChildAt(3);
        state.setText(message.getStatus() == InviteMessageDao.STATUS_AGREED ? "已同意" : "已拒绝");
        state.setVisibility(answered ? View.VISIBLE : View.GONE);
        row.getChildAt(4).setVisibility(answered ? View.GONE : View.VISIBLE);
        return row;
    }

    /** Answers the request through the chat client, then stores and shows the answer. */
    private void answer(final InviteMessage message, final boolean accept) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accept) {
                        EMClient.getInstance().contactManager().acceptInvitation(message.getFrom());
                    } else {
                        EMClient.getInstance().contactManager().declineInvitation(message.getFrom());
                    }
                } catch (HyphenateException e) {
                    ToastUtils.show(e.getMessage());
                    return;
                }
                InviteMessageDao.getInstance().setStatus(message,
                        accept ? InviteMessageDao.STATUS_AGREED : InviteMessageDao.STATUS_REFUSED);
                if (accept) {
                    AccountResolver.getInstance().syncFriends();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
