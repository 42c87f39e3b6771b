package com.zenvalix.x318.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvalix.x318.R;
import com.zenvalix.x318.model.TweetImageModel;

import java.util.List;

/**
 * 底部的聊天栏，包括输入框，添加图片等
 */
public class BottomChatBar extends LinearLayout implements View.OnClickListener {
    private static final int MSG_SHOW_BOTTOM_VIEW = 1;

    private View bottomView;
    private View sendButton;
    private View picButton;
    private EditText editText;
    private ImageAddLayout imageAddLayout;

    private LinearLayout barView;
    private LayoutInflater inflater;
    private ChatBarListener listener;
    private InputMethodManager inputMethodManager;


    private boolean keyboardShown;
    private FrameLayout contentView;
    private Context context;

    public BottomChatBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflater = LayoutInflater.from(context);
        this.context = context;
        inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Inflated without a parent and added with explicit match_parent/wrap_content params, so
        // the root layout params in the XML are ignored.
        barView = (LinearLayout) inflater.inflate(R.layout.widget_bottom_chat_bar, null);
        addView(barView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViews();
        initPlaceholder();
        bindListeners();
    }

    private void findViews() {
        // The context must be an Activity. Keyboard detection watches the first child of its
        // content frame.
        contentView = (FrameLayout) ((Activity) context).findViewById(android.R.id.content);

        sendButton = barView.findViewById(R.id.img_send);
        picButton = barView.findViewById(R.id.img_pic);
        editText = (EditText) barView.findViewById(R.id.ed_text);
        bottomView = barView.findViewById(R.id.view_bottom);
        imageAddLayout = (ImageAddLayout) barView.findViewById(R.id.lay_add_img);
    }

    private void initPlaceholder(){
    }

    private void bindListeners() {
        sendButton.setOnClickListener(this);
        picButton.setOnClickListener(this);

        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the text field hides the picture panel. Returning false keeps the normal
                // focus and cursor handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bottomView.setVisibility(GONE);
                }

                return false;
            }
        });

        // Deferred to a later pass of the message loop so the activity's content child is in place
        // before the listener is attached.
        postDelayed(new Runnable(){
            @Override
            public void run() {
                // 监听键盘布局变化
                contentView.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        },1);
    }

    /**
     * -1 means no layout has been seen yet. The first pass only records the bottom edge.
     */
    private int lastBottom = -1;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View contentView = BottomChatBar.this.contentView.getChildAt(0);
            int parentHeight = contentView.getRootView().getHeight();
            Rect rect = new Rect();
            contentView.getWindowVisibleDisplayFrame(rect);

            // Only a change in the visible frame's bottom edge updates keyboardShown.
            if (rect.bottom != lastBottom && lastBottom != -1) {
                int heightDiff = parentHeight - rect.bottom;
                // The keyboard counts as shown when it covers at least a quarter of the root
                // height. For example, root 1920 and visible bottom 1200 give 720 ≥ 480, so it is
                // shown.
                if (heightDiff < parentHeight / 4) {
                    keyboardShown = false;
                } else {
                    keyboardShown = true;
                }
            }

            lastBottom = rect.bottom;
        }
    };

    public void setChatBarListener(ChatBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_send:
                onSendClicked();
                break;
            case R.id.img_pic:
                togglePicPanel();
                break;
        }
    }

    /**
     * toggleSoftInput flips the current state, so it is called only when the state differs from
     * the one wanted. hidePanel=true wants the keyboard shown; false wants it hidden.
     */
    public void toggleKeyboard(boolean hidePanel) {
        if (hidePanel) {
            bottomView.setVisibility(GONE);
            if (!keyboardShown) {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            if (keyboardShown) {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_BOTTOM_VIEW) {
                bottomView.setVisibility(VISIBLE);
            }
        }
    };

    public void togglePicPanel() {
        boolean showPanel = bottomView.getVisibility() == GONE;

        if (showPanel) {
            toggleKeyboard(false);
            // The panel appears 200 ms later, giving the keyboard time to hide first.
            handler.sendEmptyMessageDelayed(MSG_SHOW_BOTTOM_VIEW, 200L);
        } else {
            bottomView.setVisibility(GONE);
            toggleKeyboard(false);
        }
    }

    private void onSendClicked() {
        if (listener != null) {
            listener.onSend();
        }
    }

    public void hidePanel() {
        bottomView.setVisibility(GONE);
        toggleKeyboard(false);
    }

    public boolean isPanelShowing() {
        return bottomView.getVisibility() == VISIBLE;
    }

    public void resetForComment() {
        editText.setHint("评论...");
        editText.setText(null);
        setTag(null);

        picButton.setVisibility(VISIBLE);
    }

    public void setReplyMode(String authorName) {
        editText.setHint("回复：" + authorName);

        // Replies carry no images: the picture button is hidden and queued images are dropped.
        picButton.setVisibility(GONE);
        clearImages();
    }

    public void requestInputFocus() {
        editText.requestFocus();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setText(int resId) {
        editText.setText(resId);
    }

    public void setOnImageClickListener(ImageAddLayout.ImageActionListener imageActionListener) {
        imageAddLayout.setOnImageClickListener(imageActionListener);
    }

    /**
     * 删除图片及其文件
     */
    public void removeImage(String path) {
        imageAddLayout.removeImage(path);
    }

    public void addImageUrl(String url) {
        TweetImageModel tweetImageModel = new TweetImageModel();
        tweetImageModel.setUrl(url);
        imageAddLayout.addImage(tweetImageModel);
    }

    public List<TweetImageModel> getImagePaths() {
        return imageAddLayout.getImagePaths();
    }

    public String getImagePathsStr() {
        return imageAddLayout.getImagePathsStr();
    }

    public void clearImages() {
        imageAddLayout.clearImages();
    }

    /**
     * Removes the layout listener added in bindListeners. Call this when the bar goes away, or the
     * listener keeps this view reachable.
     */
    public void release() {
        if(contentView != null) {
            View contentView = this.contentView.getChildAt(0);

            if (contentView != null) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
        imageAddLayout.clearImages();
    }

    public interface ChatBarListener {
        void onSend();

        void onCancel();
    }
}
