/*
 * Shows another rider's profile: it reads one of four lookup keys from the launching intent, fills
 * the views from the locally cached record, and fills them again when the server copy arrives
 * through userListener. showUser is the only place that stores the record in the user field. The
 * ride, line, record, avatar and preview handlers read that field and return early until a record
 * has been shown. The follow button adds or removes a chat contact through the Hyphenate client:
 * adding runs on a worker thread, while removal is confirmed in a dialog and then also updates the
 * local friend list, the server relation and an EventBus event.
 */
package com.zenvalix.x318.activity.person;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.exceptions.HyphenateException;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.activity.roadbook.LineNewActivity;
import com.zenvalix.x318.activity.tweet.RideCircleActivity;
import com.zenvalix.x318.db.AccountResolver;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.UserRepository;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.ScreenUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ThreadUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.AvatarPreviewer;
import com.zenvalix.x318.widget.TwoButtonDialog;

public class UserInfoActivity extends BaseActivity {
    /**
     * The last record passed to showUser; it stays null until the cache or the server supplies
     * one.
     */
    private User user;
    private TextView nickView;
    private TextView summaryView;
    private TextView sexView;
    private TextView ageView;
    private ImageView avatarView;
    private ImageView qrView;
    private View addFriendView;
    private TextView addFriendText;
    private ImageView addFriendIcon;
    /**
     * Side length in pixels of the small QR code, which is 60dp converted through the screen
     * density.
     */
    private int avatarSize;
    /**
     * Background color passed to the QR generator for both the small code and the full-screen one.
     */
    private int avatarBackgroundColor;
    private TextView idView;
    /**
     * Receives the server copy requested in onCreate and redraws the profile with it. A failed
     * fetch is ignored, so whatever the cache showed stays on screen.
     */
    private ResultCallback userListener = new ResultCallback() {
        @Override
        public void onSuccess(Object obj) {
            showUser((User) obj);
        }

        @Override
        public void onFailure(String error) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        nickView = findViewById(R.id.txt_nick);
        summaryView = findViewById(R.id.txt_summary);
        sexView = findViewById(R.id.txt_sex);
        ageView = findViewById(R.id.txt_age);
        avatarView = findViewById(R.id.img_avatar);
        qrView = findViewById(R.id.img_qr);
        addFriendView = findViewById(R.id.view_add_friend);
        addFriendIcon = findViewById(R.id.iv_add_del_friend);
        addFriendText = findViewById(R.id.tv_add_del_friend);
        idView = findViewById(R.id.txt_id);

        avatarSize = ScreenUtils.dp2px(60.0F);
        avatarBackgroundColor = getResources().getColor(R.color.list_item_background_gray);

        Intent intent = getIntent();
        // A missing numeric extra reads as 0 and a missing string as null, and the chain below
        // treats those values as not given.
        long uid = intent.getLongExtra("uid", 0);
        String email = intent.getStringExtra("email");
        String account = intent.getStringExtra("account");
        long uniqueId = intent.getLongExtra("uniqueId", 0);

        // Show the cached user right away and refresh it from the server
        User user = null;
        UserRepository userRepository = new UserRepository();
        // Only the first key given is used, in the order account, uniqueId, email, uid. With none
        // of them, nothing is looked up or fetched.
        if (!StringUtils.isEmpty(account)) {
            user = UserRepository.findByUsername(account);
            userRepository.fetchByAccount(account, userListener);
        } else if (uniqueId != 0) {
            user = UserRepository.findByUniqueId(uniqueId);
            userRepository.fetchByUniqueId(uniqueId, userListener);
        } else if (!StringUtils.isEmpty(email)) {
            user = UserRepository.findByEmail(email);
            userRepository.fetchByEmail(email, userListener);
        } else if (uid != 0) {
            user = UserRepository.findById(uid);
            userRepository.fetchUser(uid, userListener);
        }
        // On a cache miss nothing is shown yet, and the screen waits for userListener.
        if (user != null) {
            showUser(user);
        }
    }

    /**
     * Called for both the cached and the fetched record, so it rewrites each view it touches. It
     * is synchronized so that two such calls on this activity don't interleave their updates.
     */
    private synchronized void showUser(User user) {
        this.user = user;
        // The id line and the QR code below both use the value of getLastLoginTime.
        idView.setText(user.getLastLoginTime().toString());
        nickView.setText(user.getName());
        // An address that is null or empty shows the no-signature string instead.
        if (user.getAddress() == null || user.getAddress().equals("")) {
            summaryView.setText(R.string.no_signature);
        } else {
            summaryView.setText(user.getAddress());
        }

        sexView.setText(Constants.Gender.getLabel(user.getGender()));
        // The age is written only when a birthday exists; otherwise the view keeps whatever text
        // it already had.
        if (user.getBirthday() != null) {
            ageView.setText(Integer.toString(DateUtils.getAge(user.getBirthday())));
        }
        // The value of getEmail is the avatar source passed to the image loader, and onAvatarClick
        // and deleteFriend use it the same way.
        ImageUtils.load(user.getEmail(), avatarView);

        qrView.setImageBitmap(com.qrcode.core.util.QrCodeUtils.createQrCode(user.getLastLoginTime(),
                avatarSize, avatarSize, avatarBackgroundColor));

        // getUpdateTime is compared with the logged-in user's id. A match hides the follow button;
        // otherwise it is shown.
        if (this.user.getUpdateTime() == UserSession.getInstance().getUserId()) {
            addFriendView.setVisibility(View.GONE);
        } else {
            addFriendView.setVisibility(View.VISIBLE);
            // getRemark supplies the chat account. When it is null, the button is shown but its
            // label and icon stay as they were.
            String hxId = this.user.getRemark();
            if (hxId != null) {
                AccountResolver accountResolver = AccountResolver.getInstance();
                if (accountResolver.isFriend(hxId)) {
                    updateAddFriendButton(false);
                } else {
                    updateAddFriendButton(true);
                }
            }
        }
    }

    /**
     * isAdd true shows the red follow label with the add icon; false shows the grey unfollow label
     * with the delete icon.
     */
    private void updateAddFriendButton(boolean isAdd) {
        if (isAdd) {
            addFriendText.setText(getString(R.string.attention));
            addFriendText.setTextColor(getResources().getColor(R.color.default_red));
            addFriendIcon.setImageResource(R.drawable.add_friend_icon);
        } else {
            addFriendText.setText(getString(R.string.cancel_attention));
            addFriendText.setTextColor(getResources().getColor(R.color.black99));
            addFriendIcon.setImageResource(R.drawable.del_friend_icon);
        }
    }

    /**
     * The friend check and addContact run on a worker thread, and each UI step is posted back with
     * runOnUiThread. A HyphenateException from either path is shown as a toast.
     */
    public void onAddFriendClick(View v) {
        ThreadUtils.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    final String account = user.getRemark();
                    AccountResolver accountResolver = AccountResolver.getInstance();
                    if (accountResolver.isFriend(account)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Deletion happens only after the dialog is answered with index 0;
                                // any other choice leaves the contact in place.
                                TwoButtonDialog.show(UserInfoActivity.this,
                                        getString(R.string.notifyTitle),
                                        getString(R.string.del_friend_content),
                                        getString(R.string.cancel),
                                        getString(R.string.confirm)).setConfirmListener(
                                        new TwoButtonDialog.ConfirmListener() {

                                            @Override
                                            public void onButtonClick(int which) {
                                                if (which == 0) {
                                                    deleteFriend(account);
                                                }
                                            }

                                        }
                                );
                            }
                        });
                    } else {
                        String requestReason = getResources().getString(
                                R.string.Add_a_friend);
                        // Sends a contact request with the localized reason text. The button isn't
                        // changed here; only a toast reports that the request was sent.
                        EMClient.getInstance().contactManager().addContact(account, requestReason);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String sentText = getString(R.string.send_apply_success);
                                Toast.makeText(getApplicationContext(), sentText, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final HyphenateException e) {
                    final String message = e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread from the dialog listener. If deleteContact throws, its message is
     * shown and nothing else changes; otherwise the button, the local friend list, the server
     * relation and the ContactDeletedEvent follow.
     */
    private void deleteFriend(String account) {
        try {
            EMClient.getInstance().contactManager().deleteContact(account);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        updateAddFriendButton(true);
        String cancelledText = getString(R.string.cancel_attention_success);
        Toast.makeText(getApplicationContext(), cancelledText, Toast.LENGTH_SHORT).show();
        AccountResolver accountResolver = AccountResolver.getInstance();
        accountResolver.removeFriend(account);

        UserRepository userRepository = new UserRepository();
        // The relation update is asynchronous and its outcome is only logged. The button and the
        // local friend list have already changed by the time it runs.
        userRepository.updateRelation(user.getUpdateTime(), "2",
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object obj) {
                        LogUtils.log(obj.toString());
                    }

                    @Override
                    public void onFailure(String error) {
                        LogUtils.log(error);
                    }

                }
        );
        // Listeners receive an EaseUser built from the chat account, with the avatar and nickname
        // of the shown profile.
        EaseUser easeUser = new EaseUser(account);
        easeUser.setAvatar(user.getEmail());
        easeUser.setNickname(user.getName());
        org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvents.ContactDeletedEvent(easeUser));
    }

    public void onAvatarClick(View view) {
        // Before the user has loaded, or with no avatar URL, the tap does nothing.
        if (user == null || StringUtils.isEmpty(user.getEmail())) {
            return;
        }
        // Passes the single avatar URL as the urls extra, which PreviewImageActivity splits on
        // commas into one page.
        Intent intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
        intent.putExtra(PreviewImageActivity.urlsExtra, user.getEmail());
        startActivity(intent);
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    public void onRideClick(View view) {
        if (user == null) {
            return;
        }
        Intent rideIntent = new Intent(MainApplication.getAppContext(), RideCircleActivity.class);
        rideIntent.putExtra("ride_circle_user_id", user.getId());
        startActivity(rideIntent);
    }

    public void onLineClick(View v) {
        if (user == null) {
            return;
        }
        Intent lineIntent = new Intent(this, LineNewActivity.class);
        lineIntent.putExtra("other", true);
        lineIntent.putExtra("uid", user.getId());
        startActivity(lineIntent);
    }

    public void onRideRecordClick(View v) {
        if (user == null) {
            return;
        }
        // The record screen receives both getId and getUpdateTime, the latter under the serverId
        // key.
        Intent i = new Intent(this, RideLineRecordActivity.class);
        i.putExtra("uid", user.getId());
        i.putExtra("serverId", user.getUpdateTime());
        startActivity(i);
    }

    public void onPreviewImageClick(View view) {
        if (user == null) {
            return;
        }
        // Both images route here. The avatar opens the previewer with its URL when one exists, and
        // the QR code is drawn again at full screen width instead of reusing the 60dp bitmap.
        switch (view.getId()) {
            case R.id.img_avatar:
                if (!StringUtils.isEmpty(user.getEmail())) {
                    AvatarPreviewer.show(this, user.getEmail());
                }
                break;
            case R.id.img_qr:
                // Width and height both take the screen's x size, so the code is square; on a
                // 1080-pixel-wide screen it is 1080 by 1080.
                int width = ScreenUtils.getScreenSize().x;
                Bitmap bitmap = com.qrcode.core.util.QrCodeUtils.createQrCode(user.getLastLoginTime(),
                        width, width, avatarBackgroundColor);
                AvatarPreviewer.show(this, bitmap);
                break;
        }

    }
}
