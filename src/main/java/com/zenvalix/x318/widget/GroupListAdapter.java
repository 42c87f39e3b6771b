package com.zenvalix.x318.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Group list whose row 0 is a heading ("私人群组 (n)" or "公开群组 (n)") that can't be tapped;
 * row i + 1 shows group i. getItem and getCount follow that numbering: getItem(i) is group i, and
 * the host asks for getItem(position - 1). In private mode a tap on a group's badge goes to the
 * OnAvatarClickListener.
 */
public class GroupListAdapter extends ArrayAdapter<EMGroup> {

    public interface OnAvatarClickListener {
        void onAvatarClick(EMGroup group);
    }

    private final List<EMGroup> groups = new ArrayList<EMGroup>();
    private boolean privateGroups;
    private OnAvatarClickListener avatarClickListener;

    public GroupListAdapter(Context context, int resource, List<EMGroup> groups) {
        super(context, resource);
        setGroups(groups);
    }

    /** Copies the groups; call notifyDataSetChanged to show them. */
    public void setGroups(List<EMGroup> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    public void setPrivate(boolean privateGroups) {
        this.privateGroups = privateGroups;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.avatarClickListener = listener;
    }

    /** Heading row plus one row per group. */
    @Override
    public int getCount() {
        return groups.size() + 1;
    }

    /** Group index (list row - 1); null outside the groups. */
    @Override
    public EMGroup getItem(int index) {
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int pad = DialogViews.dp(context, 12);
        if (position == 0) {
            TextView heading = convertView instanceof TextView ? (TextView) convertView
                    : DialogViews.text(context, "", 13, DialogViews.HINT_COLOR);
            heading.setBackgroundColor(0xFFF0F0F0);
            heading.setPadding(pad, pad / 2, pad, pad / 2);
            heading.setText((privateGroups ? "私人群组" : "公开群组") + " (" + groups.size() + ")");
            return heading;
        }
        LinearLayout row;
        TextView badge;
        TextView name;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            badge = (TextView) row.getChildAt(0);
            name = (TextView) row.getChildAt(1);
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            badge = DialogViews.text(context, "", 16, 0xFFFFFFFF);
            badge.setGravity(Gravity.CENTER);
            badge.setBackgroundColor(0xFF5B8FD9);
            int size = DialogViews.dp(context, 40);
            row.addView(badge, new LinearLayout.LayoutParams(size, size));
            name = DialogViews.text(context, "", 16, DialogViews.TEXT_COLOR);
            name.setPadding(pad, 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        final EMGroup group = getItem(position - 1);
        String groupName = group.getGroupName() == null ? "" : group.getGroupName();
        name.setText(groupName);
        badge.setText(groupName.isEmpty() ? "群" : groupName.substring(0, 1));
        if (privateGroups) {
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (avatarClickListener != null) {
                        avatarClickListener.onAvatarClick(group);
                    }
                }
            });
        } else {
            badge.setOnClickListener(null);
            badge.setClickable(false);
        }
        return row;
    }
}
