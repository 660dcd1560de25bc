/*
 * Lists the module's inbox through ForumListActivity, one row per message.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.core.data.forum.ForumMessage;
import app.core.service.ForumService.TaskResult;

/**
 * The signed-in user's inbox: each message's subject and sender.
 */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {
    @Override
    protected TaskResult<List<ForumMessage>> load() throws Exception {
        return appContext.forumManager.getInboxMessages(moduleId);
    }

    @Override
    protected String getRowText(ForumMessage message) {
        // Subject first, then the sender on the next line of the same row.
        return message.subject + "\n" + message.sender;
    }
}
