package com.zenvalix.x318.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvalix.x318.activity.login.LoginByPhoneActivity;
import com.zenvalix.x318.activity.tweet.TweetActivity;
import com.zenvalix.x318.utils.UserSession;

/** The launcher (an Activity despite its name): opens the main screen when logged in, else the login. */
public class SplashFragment extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next = UserSession.getInstance().isLoggedIn() ? TweetActivity.class : LoginByPhoneActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
