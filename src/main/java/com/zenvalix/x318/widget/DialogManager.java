/*
 * with wraps an activity. Each call to setMapTypeListener builds a new two-row bottom sheet and
 * shows it right away. Both rows share one click handler, which closes the sheet and passes the
 * tapped view's id to the listener.
 */
package com.zenvalix.x318.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvalix.x318.R;

/**
 * Dialogs tied to an activity. setMapTypeListener shows the map-type choice.
 */
public class DialogManager {

    public interface MapTypeListener {
        /** itemId: R.id.item_2d (standard map) or R.id.item_satellite. */
        void onMapTypeSelected(int itemId);
    }

    private final Activity activity;

    private DialogManager(Activity activity) {
        this.activity = activity;
    }

    public static DialogManager with(Activity activity) {
        return new DialogManager(activity);
    }

    /** Shows a sheet with "标准地图" and "卫星地图"; a tap closes it and reports the item's id. */
    public void setMapTypeListener(final MapTypeListener listener) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF0F0F0);
        // One handler serves both rows and tells them apart by view id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onMapTypeSelected(v.getId());
                }
            }
        };
        TextView normal = DialogViews.row(activity, "标准地图", DialogViews.TEXT_COLOR);
        // The resource id set here is the value that v.getId later hands to the listener.
        normal.setId(R.id.item_2d);
        normal.setOnClickListener(click);
        content.addView(normal);
        content.addView(DialogViews.divider(activity));
        TextView satellite = DialogViews.row(activity, "卫星地图", DialogViews.TEXT_COLOR);
        satellite.setId(R.id.item_satellite);
        satellite.setOnClickListener(click);
        content.addView(satellite);
        DialogViews.setBottomSheet(dialog, content);
        // Tapping outside or pressing back closes the sheet without telling the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
