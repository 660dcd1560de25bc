/*
 * Groups the app's enums: the modes a forum topic list can show, and a screen type.
 */
package app.core.common;

public class AppEnums {
    public enum ForumDisplayMode { Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search }

    public enum ScreenType { FeedArticleView }
}
