/*
 * Plain holder filled by ForumService from the signed-in user and online-user replies.
 */
package app.core.data.forum;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
