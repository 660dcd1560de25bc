/*
 * Shows ForumConversationBoxFragment under the conversations title and mirrors the chosen
 * conversation in the subtitle. Results of screens the fragment starts through this activity are
 * passed back to it.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import com.world.news.alap.pro.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * The conversations list; the selected conversation's title shows under the screen's title.
 */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_activity_overlay);
        setTitle(R.string.conversations);
        // Only on first creation; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            showFragment(new ForumConversationBoxFragment(), new Bundle());
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The title is read from forumState.conversation, so the fragment must store the
        // conversation there before calling back.
        getSupportActionBar().setSubtitle(appContext.forumState.conversation.title);
    }

    /**
     * The list starts the new conversation screen through this activity (request 8), so the
     * result is handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(requestCode, resultCode, data);
    }
}
