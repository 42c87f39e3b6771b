/*
 * Checks the me page header and entries. The header must show the nickname and the user's number,
 * a QR code that decodes to that number, and the avatar taken from a server image. Each entry
 * label is tapped in turn and must start the expected activity class.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.SimpleWebActivity;
import com.zenvalix.x318.activity.chat.FriendActivity;
import com.zenvalix.x318.activity.device.BindActivity;
import com.zenvalix.x318.activity.device.SosPhoneActivity;
import com.zenvalix.x318.activity.others.ForumActivity;
import com.zenvalix.x318.activity.roadbook.LineNewActivity;

import org.junit.Test;

public class MyPageTest extends PersonTest {

    @Test
    public void myPageShowsNameAvatarAndIdQrAndItsEntriesOpenTheirScreens() throws Exception {
        // loginAs runs first so the stored user can get an avatar before the page loads; myPage
        // then signs in again with the same phone.
        long id = loginAs(PHONE).getUpdateTime();
        // The server image URL goes under the user's "email" property; the avatar check below
        // expects the 40-pixel-wide image made here to appear.
        server.users.user(id).addProperty("email", serverImage(40, 30));
        Activity my = myPage();

        // getLastLoginTime gives the number the page shows in the ID field and encodes in the QR
        // code.
        String number = me.getLastLoginTime().toString();
        assertEquals(me.getName(), text(my, R.id.txt_nick));
        assertEquals(number, text(my, R.id.txt_id));
        ImageView qr = my.findViewById(R.id.img_qr);
        // The QR and avatar bitmaps appear asynchronously, so both checks poll until a
        // BitmapDrawable is set.
        assertTrue(Screens.await(() -> qr.getDrawable() instanceof BitmapDrawable));
        assertEquals(number, readQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        ImageView avatar = my.findViewById(R.id.img_avatar);
        // A width of 40 matches serverImage(40, 30), so this passes only once that image is the
        // one shown.
        assertTrue(Screens.await(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40));

        Object[][] entries = {{"我的设备", BindActivity.class}, {"好友", FriendActivity.class},
                {"通知", NotifyActivity.class}, {"个人资料", MyInformationActivity.class},
                {"商城", YouzanWebActivity.class}, {"社区", ForumActivity.class},
                {"我的路书", LineNewActivity.class}, {"骑行记录", RideLineRecordActivity.class},
                {"紧急联系人", SosPhoneActivity.class}, {"帮助中心", HelpCenterActivity.class},
                {"关于我们", SimpleWebActivity.class}, {"设置", SettingsActivity.class}};
        // Each tap leaves the me page in front. getNextStartedActivity removes the intent it
        // returns, so each check sees only the start caused by its own entry.
        for (Object[] entry : entries) {
            tap(root(my), (String) entry[0]);
            assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(),
                    shadowOf(my).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
