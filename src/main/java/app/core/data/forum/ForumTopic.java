/*
 * Plain holder of one topic row. When ForumService.topics fills it, fields the reply lacks keep
 * Java's defaults of false, 0 or null, parentForumId copies forumId and hasNewPost copies isNew.
 */
package app.core.data.forum;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky, isAnnouncement, isClosed, isDeleted, isNew, isSubscribed;
    public int replyCount, viewCount, likeCount;
    public String authorName, authorDisplayName, authorUserName;
    public Date lastReplyTime, postTime;
    public String shortContent;
    public String avatarUrl;
    public String parentForumName, parentForumId;
    public boolean canReply, canSubscribe, hasNewPost, canClose, canDelete, canStick;
}
