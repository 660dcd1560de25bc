/*
 * Shows one user's topics in two tabs. Each tab selection builds a new ForumTopicFragment in
 * fragment_container, carrying that tab's display mode and the user name and id copied from this
 * screen's intent.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.world.news.alap.pro.R;

import app.core.common.AppEnums.ForumDisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * A user's topics: those ARG_USER_NAME / ARG_USER_ID started, and those they replied to, a tab each.
 */
public class ForumProfileActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_activity);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setVisibility(View.VISIBLE);
        // The first tab added is selected at once, before the listener is attached, so no callback
        // fires for it; hence the explicit showTopics below.
        tabs.addTab(tabs.newTab().setText(R.string.started_by));
        tabs.addTab(tabs.newTab().setText(R.string.replied_by));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is Started by; the only other tab, 1, is Replied by.
                showTopics(tab.getPosition() == 0 ? ForumDisplayMode.StartedBy : ForumDisplayMode.RepliedBy);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Skipped on recreation, when the fragment manager restores the shown fragment.
        if (savedInstanceState == null) {
            showTopics(ForumDisplayMode.StartedBy);
        }
    }

    private void showTopics(ForumDisplayMode mode) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
        args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
        showFragment(new ForumTopicFragment(), args);
    }
}
