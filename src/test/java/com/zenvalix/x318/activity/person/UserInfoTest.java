/*
 * Checks the profile screen of another user. Its name, number, summary and QR code must come from
 * the server. When the profile never loads, taps on its avatar and rows must start nothing.
 */
package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserInfoTest extends PersonTest {

    @Test
    public void anotherUsersProfileAndQrComeFromTheServer() throws Exception {
        User other = loginAs("13700000005");
        // The other user's getUpdateTime value keys the server's user record and is passed as the
        // uid extra below; the address set here is what the summary should show.
        server.users.user(other.getUpdateTime()).addProperty("address", "一路向西");
        loginAs(PHONE);

        // As a tweet or road book opens its author's page.
        Activity info = Screens.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("uid", other.getUpdateTime()));
        // The summary switching to the address is the sign that the server's profile has arrived.
        assertTrue(Screens.await(() -> "一路向西".equals(text(info, R.id.txt_summary))));
        assertEquals(other.getName(), text(info, R.id.txt_nick));
        String number = other.getLastLoginTime().toString();
        assertEquals(number, text(info, R.id.txt_id));
        // The QR image must decode to the same number as the id label.
        assertEquals(number, readQr(((BitmapDrawable) ((ImageView) info.findViewById(R.id.img_qr)).getDrawable()).getBitmap()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.view_add_friend).getVisibility());
    }

    @Test
    public void tapsOnAProfileThatNeverLoadsAreIgnored() throws Exception {
        loginAs(PHONE);
        // As the scanner opens a scanned number that is no user's.
        Activity info = Screens.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("uniqueId", 12345L));
        // Settling lets the lookup of the unknown number finish before the taps, so they hit a
        // screen with no profile.
        Screens.settle();
        info.findViewById(R.id.img_avatar).performClick();
        for (String row : new String[]{"骑行圈", "路书", "骑行记录"}) {
            tap(root(info), row);
        }
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
