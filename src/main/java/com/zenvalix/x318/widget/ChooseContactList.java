/*
 * The view keeps three collections. contacts is the full list in the caller's order; shown is the
 * filtered subset that the adapter and the row taps index; chosen is the set of checked users.
 * setContacts replaces contacts, drops checks for users who are gone and resets the filter. filter
 * rebuilds shown from contacts. A tap toggles the tapped user in chosen and redraws.
 * getChooseContacts walks contacts, so checked users hidden by the current filter are still
 * returned. Set membership relies on EaseUser's equals and hashCode.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.ImageUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Contact list with a check box per contact, in the order given to setContacts (the host sorts by
 * initial letter); a letter heading starts each group. A tap on a row toggles its check. filter()
 * narrows the rows by nickname or user name; checks survive filtering.
 */
public class ChooseContactList extends LinearLayout {
    private final ListView listView;
    private final ContactAdapter adapter = new ContactAdapter();
    /**
     * Copy of the list given to setContacts; later changes to the caller's list do not reach it.
     */
    private final List<EaseUser> contacts = new ArrayList<EaseUser>();
    /**
     * Adapter positions and tap positions index this list, not contacts.
     */
    private final List<EaseUser> shown = new ArrayList<EaseUser>();
    /**
     * Checked state lives here rather than in the row views, so it survives row recycling and
     * filtering.
     */
    private final Set<EaseUser> chosen = new LinkedHashSet<EaseUser>();

    public ChooseContactList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taking the user from shown keeps the toggle correct while a filter is active.
                EaseUser user = shown.get(position);
                // remove returns false when the user was not checked; in that case the user is
                // added, so each tap flips the state.
                if (!chosen.remove(user)) {
                    chosen.add(user);
                }
                adapter.notifyDataSetChanged();
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    /** Replaces the contacts (clears the filter; checks of contacts still present are kept). */
    public void setContacts(List<EaseUser> users) {
        contacts.clear();
        if (users != null) {
            contacts.addAll(users);
        }
        // Users who are not in the new list lose their check; users who are still present keep it.
        chosen.retainAll(contacts);
        // The filter is reset so every new contact shows.
        filter(null);
    }

    /** Shows the contacts whose nickname or user name contains text (all when empty), ignoring case. */
    public void filter(CharSequence text) {
        // Trimmed and lower-cased, so "  Li " searches for "li"; a null or blank query matches
        // everyone.
        String query = text == null ? "" : text.toString().trim().toLowerCase();
        shown.clear();
        for (EaseUser user : contacts) {
            if (query.isEmpty() || contains(user.getNick(), query) || contains(user.getUsername(), query)) {
                shown.add(user);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean contains(String value, String query) {
        // A null nickname or user name never matches a non-empty query.
        return value != null && value.toLowerCase().contains(query);
    }

    /** The checked contacts, in list order. */
    public List<EaseUser> getChooseContacts() {
        List<EaseUser> result = new ArrayList<EaseUser>();
        // Walking contacts rather than chosen returns list order instead of tap order, and
        // includes checked users the filter currently hides.
        for (EaseUser user : contacts) {
            if (chosen.contains(user)) {
                result.add(user);
            }
        }
        return result;
    }

    private static class RowViews {
        TextView heading;
        ImageView avatar;
        TextView name;
        CheckBox check;
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public EaseUser getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViews views;
            if (convertView == null) {
                convertView = newRow(parent.getContext());
            }
            // newRow stores the RowViews in the tag, so a recycled row is reused without looking
            // its children up again.
            views = (RowViews) convertView.getTag();
            EaseUser user = shown.get(position);
            String letter = user.getInitialLetter();
            // A heading shows when the letter differs from the previous shown row. For shown
            // letters A, A, B, headings appear at positions 0 and 2. This relies on the caller
            // passing contacts grouped by letter.
            boolean firstOfLetter = position == 0
                    || !equal(letter, shown.get(position - 1).getInitialLetter());
            views.heading.setText(letter);
            // A null initial letter never gets a heading.
            views.heading.setVisibility(firstOfLetter && letter != null ? View.VISIBLE : View.GONE);
            ImageUtils.load(user.getAvatar(), views.avatar, R.drawable.default_head);
            views.name.setText(user.getNick());
            // Set on every bind because a recycled row may still carry another user's check.
            views.check.setChecked(chosen.contains(user));
            return convertView;
        }

        private boolean equal(String a, String b) {
            // Null-safe comparison, so two null letters count as equal.
            return a == null ? b == null : a.equals(b);
        }

        private View newRow(Context context) {
            RowViews views = new RowViews();
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            views.heading = DialogViews.text(context, "", 13, DialogViews.HINT_COLOR);
            views.heading.setBackgroundColor(0xFFF0F0F0);
            int pad = DialogViews.dp(context, 8);
            views.heading.setPadding(pad * 2, pad / 2, pad, pad / 2);
            column.addView(views.heading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            views.avatar = new ImageView(context);
            views.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = DialogViews.dp(context, 40);
            row.addView(views.avatar, new LayoutParams(size, size));
            views.name = DialogViews.text(context, "", 16, DialogViews.TEXT_COLOR);
            views.name.setPadding(pad * 2, 0, 0, 0);
            row.addView(views.name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            views.check = new CheckBox(context);
            // The row takes the tap; the box only shows the state.
            views.check.setClickable(false);
            views.check.setFocusable(false);
            row.addView(views.check);
            column.addView(row);
            column.setTag(views);
            return column;
        }
    }
}
