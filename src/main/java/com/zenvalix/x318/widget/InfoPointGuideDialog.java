package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One-time guide of the road book editor (the host shows it while AppConfig.shouldShowGuide()):
 * how to add an info point. "知道了" closes it.
 */
public class InfoPointGuideDialog extends Dialog {

    public InfoPointGuideDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, "添加信息点"));
        panel.addView(DialogViews.text(context,
                "1. 移动地图，让屏幕中心的标记对准要添加的位置；\n"
                        + "2. 在下方列表中选择信息点类别；\n"
                        + "3. 填写名称和备注，可添加图片，点击保存。",
                15, DialogViews.TEXT_COLOR));
        panel.addView(DialogViews.buttons(context, null, null, "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        DialogViews.setCentered(this, panel);
    }
}
