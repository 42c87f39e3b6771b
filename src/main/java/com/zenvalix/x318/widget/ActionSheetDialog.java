/*
 * Builder.addItem collects items in call order and create hands that list to the private
 * constructor, which turns each item into a row followed by a divider, then adds the cancel row
 * with a gap above it and installs the whole column with DialogViews.setBottomSheet. Each row's
 * click handler closes the sheet before calling that item's listener, if it has one. The sheet is
 * returned unshown.
 */
package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing the items added to its Builder, in order, with a cancel row below them.
 * Tapping an item closes the sheet and runs that item's listener; cancel only closes it.
 */
public class ActionSheetDialog extends Dialog {

    public interface OnItemClickListener {
        void onClick();
    }

    private ActionSheetDialog(Context context, List<Item> items) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF0F0F0);
        for (final Item item : items) {
            TextView row = DialogViews.row(context, item.text, item.color);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing comes first, so the sheet is already closing when the item's
                    // listener runs.
                    dismiss();
                    // An item added with a null listener still closes the sheet when tapped.
                    if (item.listener != null) {
                        item.listener.onClick();
                    }
                }
            });
            content.addView(row);
            // Every item, including the last, is followed by a divider, so a divider also sits
            // directly above the cancel row.
            content.addView(DialogViews.divider(context));
        }
        TextView cancel = DialogViews.row(context, "取消", Color.GRAY);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 8 dp top margin leaves a gap above cancel, filled by the column's 0xFFF0F0F0
        // background.
        lp.topMargin = DialogViews.dp(context, 8);
        content.addView(cancel, lp);
        DialogViews.setBottomSheet(this, content);
    }

    /**
     * Immutable record of one addItem call: the row's label, its text colour and its optional
     * listener.
     */
    private static class Item {
        final String text;
        final int color;
        final OnItemClickListener listener;

        Item(String text, int color, OnItemClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    public static class Builder {
        private final Context context;
        private final List<Item> items = new ArrayList<Item>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Items are kept in call order and duplicates are allowed; each call adds one row.
         */
        public Builder addItem(String text, int color, OnItemClickListener listener) {
            items.add(new Item(text, color, listener));
            return this;
        }

        /** Builds the sheet; the caller shows it. */
        public ActionSheetDialog create() {
            // The constructor reads the item list only while it builds the rows, so items added
            // after create do not appear in this sheet, but they do appear in any sheet made by a
            // later create.
            return new ActionSheetDialog(context, items);
        }
    }
}
