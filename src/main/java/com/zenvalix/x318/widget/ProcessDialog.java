package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One-time tip of the road book editor, shown after the guide (while
 * AppConfig.shouldShowProcessTip()): what happens to added info points. "知道了" closes it.
 */
public class ProcessDialog extends Dialog {

    public ProcessDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        panel.addView(DialogViews.title(context, "小提示"));
        panel.addView(DialogViews.text(context,
                "已添加的信息点会显示在地图和列表中，点击可以查看、编辑或删除。",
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
