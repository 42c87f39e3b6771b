package com.zenvalix.x318.activity.others;

import com.zenvalix.x318.activity.SimpleWebActivity;

/**
 * The riders' forum, a web page. Extras as SimpleWebActivity: "title" and "url".
 */
public class ForumActivity extends SimpleWebActivity {
}
