package com.zenvalix.x318.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvalix.x318.model.TweetImageModel;

import java.util.List;

/**
 * Editor of a road book info point: title, category, name, note and an image grid
 * (ImageAddLayout). Image actions go to the InfoEditActionListener, which decides what to do
 * (e.g. calls removeImage). "保存" reports the button's id to the InfoEditSaveListener and leaves
 * closing to the host; "关闭" closes the dialog and tells the InfoEditListener.
 */
public class InfoEditDialog extends Dialog {

    public interface InfoEditActionListener {
        void onAddImage();

        void onDeleteImage(String path);

        void onPreviewImage(String url);
    }

    public interface InfoEditSaveListener {
        void onSave(int clickId);
    }

    public interface InfoEditListener {
        void onClose();
    }

    private final TextView titleText;
    private final TextView typeText;
    private final EditText nameEdit;
    private final EditText noteEdit;
    private final ImageAddLayout imageLayout;
    private InfoEditActionListener actionListener;
    private InfoEditSaveListener saveListener;
    private InfoEditListener infoEditListener;

    public InfoEditDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(context);
        titleText = DialogViews.title(context, "添加信息点");
        panel.addView(titleText);
        typeText = DialogViews.text(context, "", 15, DialogViews.ACCENT_COLOR);
        panel.addView(typeText);
        nameEdit = new EditText(context);
        nameEdit.setHint("名称");
        nameEdit.setSingleLine(true);
        panel.addView(nameEdit);
        noteEdit = new EditText(context);
        noteEdit.setHint("备注");
        noteEdit.setMinLines(2);
        panel.addView(noteEdit);

        imageLayout = new ImageAddLayout(context, null);
        imageLayout.setOnImageClickListener(new ImageAddLayout.ImageActionListener() {
            @Override
            public void onImageRemove(String path) {
                if (actionListener != null) {
                    actionListener.onDeleteImage(path);
                }
            }

            @Override
            public void onImageClick(String path) {
                if (actionListener != null) {
                    actionListener.onPreviewImage(path);
                }
            }

            @Override
            public void onAddClick() {
                if (actionListener != null) {
                    actionListener.onAddImage();
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DialogViews.dp(context, 8);
        panel.addView(imageLayout, lp);

        panel.addView(DialogViews.buttons(context, "关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (infoEditListener != null) {
                    infoEditListener.onClose();
                }
            }
        }, "保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveListener != null) {
                    saveListener.onSave(v.getId());
                }
            }
        }));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        DialogViews.setCentered(this, scroll);
        setCanceledOnTouchOutside(false);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    /** The category line, e.g. "餐饮-饭店". */
    public void setTypeText(String type) {
        typeText.setText(type);
    }

    public void setNameText(String name) {
        nameEdit.setText(name);
    }

    public void setNoteText(String note) {
        noteEdit.setText(note);
    }

    /** The entered name, trimmed; "" when empty. */
    public String getNameText() {
        return nameEdit.getText().toString().trim();
    }

    /** The entered note; "" when empty. */
    public String getNoteText() {
        return noteEdit.getText().toString();
    }

    public void addImage(TweetImageModel image) {
        imageLayout.addImage(image);
    }

    /** Removes the image with this URL or path (a local file is deleted). */
    public void removeImage(String path) {
        imageLayout.removeImage(path);
    }

    /** The images in the grid, in order (the live list). */
    public List<TweetImageModel> getImages() {
        return imageLayout.getImagePaths();
    }

    /** The images' URLs joined by commas, as PreviewImageActivity's "urls" takes them; "" when none. */
    public String getImageUrls() {
        StringBuilder urls = new StringBuilder();
        for (TweetImageModel image : imageLayout.getImagePaths()) {
            if (urls.length() > 0) {
                urls.append(',');
            }
            urls.append(image.getUrl());
        }
        return urls.toString();
    }

    public void setActionListener(InfoEditActionListener listener) {
        this.actionListener = listener;
    }

    public void setSaveListener(InfoEditSaveListener listener) {
        this.saveListener = listener;
    }

    public void setInfoEditListener(InfoEditListener listener) {
        this.infoEditListener = listener;
    }
}
