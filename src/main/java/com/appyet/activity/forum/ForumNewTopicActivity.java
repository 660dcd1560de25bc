/*
 * A two-field form that posts a topic through newTopic; the third field stays hidden.
 */
package com.appyet.activity.forum;

import app.core.service.ForumService.ActionResult;

import com.world.news.alap.pro.R;

/**
 * Posts a new topic in ARG_FORUM_ID; returns result 1 once the server has it.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.subject, R.string.message_body};
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        // The forum id is read from the intent at send time; the values follow the hint order,
        // subject then body.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }

    @Override
    protected int getSuccessResult() {
        return 1;
    }
}
