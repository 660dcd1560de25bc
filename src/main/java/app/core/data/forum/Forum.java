/*
 * Per-module forum state that ForumService creates once and then changes in place. Whole lists are
 * replaced on each reload, config and forumInfo come from server replies, and user is set by
 * loadCurrentUser. Every feature check reads config, so each gives false until the config has been
 * loaded.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One forum module's forum as the app knows it: the server's config and board info once loaded,
 * its subforums, the signed-in user (null when signed out) and the cached subscriptions.
 */
public class Forum {
    public long moduleId;
    /** The forum's site URL; the XML-RPC endpoint and the topic pages lie below it. */
    public String url;
    /**
     * Null until ForumService loads it; its Boolean flags drive the feature checks below.
     */
    public HashMap<String, Object> config;
    public HashMap<String, Object> forumInfo;
    public List<Subforum> subforums = new ArrayList<Subforum>();
    public List<Subforum> subscribedForums = new ArrayList<Subforum>();
    /** Subscribed topics by page, kept until clearSubscribedTopics, a sign-in or a sign-out. */
    public HashMap<Integer, List<ForumTopic>> subscribedTopics = new HashMap<Integer, List<ForumTopic>>();
    public ForumUser user;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchAllowed() {
        return isEnabled("guest_search");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessagingEnabled() {
        return isEnabled("messaging");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversation");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    public boolean supportsUnreadStatus() {
        return isEnabled("unread");
    }

    private boolean isEnabled(String key) {
        // Only a Boolean true counts: a missing key, false, or a value of another type such as
        // Integer 1 all give false.
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
