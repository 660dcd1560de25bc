/*
 * A username and password form; the server's sign-in result goes through keepSignIn before the
 * form sees it.
 */
package com.appyet.activity.forum;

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
        appContext.forumManager.getForum(moduleId);
        return keepSignIn(appContext.forumManager.signIn(values[0], values[1]), values[0], values[1]);
    }

    @Override
    protected int getSuccessResult() {
        // RESULT_OK is what MainActivity checks for request 3 before rebuilding the shown tab.
        return RESULT_OK;
    }
}
