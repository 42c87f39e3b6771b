/*
 * Checks the feedback form, reached from the me page through settings. A complete submission
 * reaches the server's feedback list together with the app version and device details, and clears
 * the form. An empty content or an empty contact only shows a toast and sends nothing.
 */
package com.zenvalix.x318.activity.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.person.PersonTest;

import org.junit.Test;

public class FeedbackTest extends PersonTest {

    private Activity feedbackPage() {
        return open(open(myPage(), "设置"), "意见反馈");
    }

    private static void submit(Activity page, String content, String contact) {
        ((EditText) page.findViewById(R.id.et_content)).setText(content);
        ((EditText) page.findViewById(R.id.et_phone)).setText(contact);
        // The submit button is tapped by its label; tap also idles the main looper afterwards.
        tap(root(page), "提交");
    }

    @Test
    public void feedbackIsSentWithTheDeviceInfoAndStored() {
        Activity page = feedbackPage();
        submit(page, "刹车灯不亮", "13700000004");
        awaitToast("问题已提交，感谢您的反馈");
        // get(0) is this test's first and only submission to the server.
        JsonObject sent = server.users.feedbacks.get(0);
        assertEquals("刹车灯不亮", sent.get("content").getAsString());
        assertEquals("13700000004", sent.get("contact").getAsString());
        // The userId sent is compared with the signed-in user's updateTime, the value by which the
        // test server looks users up.
        assertEquals(me.getUpdateTime().longValue(), sent.get("userId").getAsLong());
        assertEquals("4.3.1", sent.get("versionName").getAsString());
        assertEquals(Build.MODEL, sent.get("phoneModel").getAsString());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), sent.get("sdkVersion").getAsString());
        // A successful send empties the content field.
        assertEquals("", text(page, R.id.et_content));
    }

    @Test
    public void emptyContentOrContactIsNotSent() {
        Activity page = feedbackPage();
        submit(page, "", "13700000004");
        awaitToast("提交内容不能为空");
        submit(page, "刹车灯不亮", "");
        awaitToast("联系方式不能为空");
        // Neither refused submission reached the server.
        assertTrue(server.users.feedbacks.isEmpty());
    }
}
