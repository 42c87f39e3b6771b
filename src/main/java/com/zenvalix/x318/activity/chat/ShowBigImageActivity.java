/*
 * Adds saving on long press to the chat library's full-size image viewer. A long press asks for
 * confirmation; on choice 0, the file at localFilePath is copied into ImageUtils.saveDir under its
 * own name. A toast then shows either the full saved path or a failure message.
 */
package com.zenvalix.x318.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.ConfirmDialog;

import java.io.File;

public class ShowBigImageActivity extends EaseShowBigImageActivity {

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ConfirmDialog dialog = ConfirmDialog.show(ShowBigImageActivity.this, getString(R.string.save_picture));
            dialog.setChoiceListener(new ConfirmDialog.ChoiceListener() {
                @Override
                public void onChoice(int index) {
                    if (index == 0) {
                        File file = new File(localFilePath);
                        String fileName = file.getName();
                        // The copy keeps the source file's name, so saving an image whose name
                        // already exists in saveDir uses that same target name.
                        boolean result = FileUtils.copyToDir(file, ImageUtils.saveDir, fileName);
                        if (result) {
                            Toast.makeText(
                                    ShowBigImageActivity.this,
                                    String.format("%s%s%s%s", getString(R.string.save_picture_to),
                                            ImageUtils.saveDir, File.separator,
                                            fileName), Toast
                                            .LENGTH_SHORT).show();
                        } else {
                            ToastUtils.show(R.string.save_picture_fail);
                        }
                    }
                }
            });

            // Returning false leaves the long press unconsumed, so the view's other touch handling
            // still runs after the dialog opens.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is attached after super.onCreate, which runs the library viewer's own setup
        // first.
        image.setOnLongClickListener(longClickListener);
    }
}
