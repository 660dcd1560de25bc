/*
 * A username, email and password form whose accepted sign-up is kept through keepSignIn.
 */
package com.appyet.activity.forum;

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
        // The password is values[2], the third field; the email is only sent, never stored.
        return keepSignIn(appContext.forumManager.signUp(moduleId, values[0], values[1], values[2]), values[0], values[2]);
    }

    @Override
    protected int getSuccessResult() {
        return RESULT_OK;
    }
}
