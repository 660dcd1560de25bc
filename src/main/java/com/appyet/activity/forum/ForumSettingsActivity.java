package com.appyet.activity.forum;

/**
 * The forum module's settings screen. Nothing in the app starts it yet.
 */
public class ForumSettingsActivity extends ForumActivity {
}
