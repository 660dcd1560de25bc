/*
 * Adds forum fields to the topic row so that one list can hold both kinds; type tells which kind a
 * row is.
 */
package app.core.data.forum;

/**
 * A row of a topic list: a topic, or a forum (Subscribed mode puts the subscribed forums first).
 */
public class ForumListItem extends ForumTopic {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
    public String forumIconUrl;
    public String forumUrl;
}
