/*
 * A three-field form whose values go to newConversation in field order.
 */
package com.appyet.activity.forum;

import app.core.service.ForumService.ActionResult;

import com.world.news.alap.pro.R;

/**
 * Starts a conversation with the recipients (names separated by commas); returns result 1 once
 * the server has it.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.recipients, R.string.subject, R.string.message_body};
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        // values[0] to values[2] follow the hint order: recipients, subject, body.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }

    @Override
    protected int getSuccessResult() {
        // This is 1, not RESULT_OK (-1), so checks for RESULT_OK do not match it.
        return 1;
    }
}
