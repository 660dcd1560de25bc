/*
 * Lists the module's online users through ForumListActivity, one row per user showing only the
 * user name.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.core.data.forum.ForumUser;
import app.core.service.ForumService.TaskResult;

/**
 * The users online now.
 */
public class ForumPeopleActivity extends ForumListActivity<ForumUser> {
    @Override
    protected TaskResult<List<ForumUser>> load() throws Exception {
        return appContext.forumManager.getOnlineUsers(moduleId);
    }

    @Override
    protected String getRowText(ForumUser user) {
        return user.userName;
    }
}
