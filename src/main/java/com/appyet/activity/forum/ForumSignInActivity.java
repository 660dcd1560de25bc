package com.appyet.activity.forum;

import app.core.data.forum.Forum;
import app.core.service.ForumService.ActionResult;

import com.world.news.alap.pro.R;

/**
 * Signs in; on success stores the username and password for the module and loads the user.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[] {R.string.username, R.string.password};
    }

    @Override
    protected ActionResult send(String[] values) throws Exception {
        Forum forum = appContext.forumManager.getForum(moduleId);
        ActionResult result = appContext.forumManager.signIn(values[0], values[1]);
        if (result.success) {
            appContext.preferences.setForumUsername(forum, values[0]);
            appContext.preferences.setForumPassword(forum, values[1]);
            appContext.forumManager.loadCurrentUser(moduleId);
        }
        return result;
    }

    @Override
    protected int getSuccessResult() {
        return RESULT_OK;
    }
}
