package com.appyet.activity.forum;

import app.core.data.forum.Forum;
import app.core.service.ForumService.ActionResult;

import com.world.news.alap.pro.R;

/**
 * Creates the account and signs in with it; on success stores the username and password.
 */
public class ForumSignUpActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.username, R.string.email, R.string.password};
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        Forum forum = appContext.forumManager.getForum(moduleId);
        ActionResult result = appContext.forumManager.signUp(moduleId, values[0], values[1], values[2]);
        if (result.success) {
            appContext.preferences.setForumUsername(forum, values[0]);
            appContext.preferences.setForumPassword(forum, values[2]);
            appContext.forumManager.loadCurrentUser(moduleId);
        }
        return result;
    }

    @Override
    protected int getSuccessResult() {
        return RESULT_OK;
    }
}
