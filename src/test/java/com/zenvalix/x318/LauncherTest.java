/*
 * Launches the manifest's launcher activity as the system would and checks that it finishes at
 * once and that the next activity it starts, resumed by Screens.next, is LoginByPhoneActivity.
 */
package com.zenvalix.x318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvalix.x318.activity.login.LoginByPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensLoginByPhoneWhenNobodyIsLoggedIn() {
        Activity launcher = Screens.launch();
        assertTrue(launcher.isFinishing());
        assertEquals(LoginByPhoneActivity.class, Screens.next(launcher).getClass());
    }
}
