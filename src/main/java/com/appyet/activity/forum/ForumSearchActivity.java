/*
 * Runs a search: the query from the intent becomes the title and, together with Search mode, the
 * arguments of a ForumTopicFragment placed by showFragment.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.world.news.alap.pro.R;

import app.core.common.AppEnums.ForumDisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The topics that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_activity_overlay);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // Only on first creation; the restored fragment keeps its own arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            showFragment(new ForumTopicFragment(), args);
        }
    }
}
