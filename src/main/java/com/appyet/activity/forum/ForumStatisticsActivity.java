/*
 * Shows ForumStatisticsFragment under the statistics title in the forum_activity layout; the
 * fragment is added only on first creation, since the fragment manager restores it afterwards.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.world.news.alap.pro.R;

import app.forum.account.ForumStatisticsFragment;

public class ForumStatisticsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_activity);
        setTitle(R.string.statistics);
        if (savedInstanceState == null) {
            showFragment(new ForumStatisticsFragment(), new Bundle());
        }
    }
}
