/*
 * Every public call goes through getForum, which caches one Forum per module and makes it current.
 * It then goes through call, which posts one XML-RPC request to that forum's xmlrpc endpoint and
 * returns the reply struct. The static helpers result, topics, subforums and user map replies into
 * the forum data types; text decodes byte values and list turns a missing array into an empty one.
 * Load methods store what they fetch on the Forum itself. List methods return fresh lists, except
 * subscribed topics, which are cached per page. signIn acts on whichever forum getForum last
 * returned, so a getForum call for the right module must come first.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumMessage;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.ForumUser;
import app.core.data.forum.Subforum;
import app.data.model.StatisticsData;

/**
 * The forum server's XML-RPC client. One forum session at a time: the server keeps it under the
 * "session" cookie, which the cookie manager set up here holds. getForum(moduleId) makes that
 * module's forum the current one; page p of size n asks for items p*n to p*n+n-1. What users type
 * goes out as UTF-8 bytes (base64 on the wire) and the server's texts come back the same way.
 */
public class ForumService {
    /**
     * The outcome of a call the server may refuse. success comes from the reply's result flag and
     * message from its result_text, which is null when absent.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * An outcome that also carries parsed data; data may be null, for example when a user-topic
     * reply has no topics key.
     */
    public static class TaskResult<T> extends ActionResult {
        public T data;
    }

    private final ApplicationContext appContext;
    /**
     * Installed as the process-wide default in the constructor, so the HTTP connections the
     * XML-RPC client opens store and send the server's cookies through it.
     */
    private final CookieManager cookies = new CookieManager();
    /**
     * One Forum per module id, created on the first getForum for that module and kept for the
     * service's life.
     */
    private final HashMap<Long, Forum> forums = new HashMap<Long, Forum>();
    /**
     * The forum that getForum returned most recently; null until the first getForum call, and read
     * by signIn.
     */
    private Forum current;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
        // Replaces the JVM-wide default handler, so every HttpURLConnection in the process shares
        // this cookie store; a second ForumService would take it over.
        CookieHandler.setDefault(cookies);
    }

    /**
     * Example: url "a/", forumId "3" and topicId "7" give "a/topic?f=3&t=7", or
     * "a/announcement?f=3&t=7" for an announcement. url must end with a slash, as getForum
     * ensures.
     */
    public static String getTopicUrl(Forum forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        return forum.url + (isAnnouncement ? "announcement?f=" : "topic?f=") + forumId + "&t=" + topicId;
    }

    /**
     * Synchronized on the same monitor as call, so it waits for any request in flight. Every
     * public method that takes a moduleId goes through it, and so also switches current.
     */
    public synchronized Forum getForum(long moduleId) {
        Forum forum = forums.get(moduleId);
        if (forum == null) {
            Module module = appContext.moduleManager.getModule(moduleId);
            forum = new Forum();
            forum.moduleId = moduleId;
            // Ensures a trailing slash so that getTopicUrl and call can append paths: "a" becomes
            // "a/", while "a/" stays as it is.
            forum.url = module.url.endsWith("/") ? module.url : module.url + "/";
            forums.put(moduleId, forum);
        }
        current = forum;
        return forum;
    }

    /**
     * Linear search of the loaded forum tree; returns null before loadForumInfo has run or when no
     * forum has that id.
     */
    public Subforum getSubforum(long moduleId, String forumId) {
        for (Subforum sub : getForum(moduleId).subforums) {
            if (sub.id.equals(forumId)) {
                return sub;
            }
        }
        return null;
    }

    public void loadForumConfig(long moduleId) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        // Overwrites any earlier config, which the feature checks on Forum read.
        forum.config = call(forum, "get_config");
    }

    /**
     * Loads the board's info and its forum tree, and the config first when it is missing.
     */
    public void loadForumInfo(long moduleId) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        if (forum.config == null) {
            loadForumConfig(moduleId);
        }
        HashMap<String, Object> info = call(forum, "get_forum");
        forum.subforums = subforums(info.get("forums"));
        // forumInfo is set last, after the tree is parsed. ForumBrowseFragment treats a non-null
        // forumInfo as loaded, so a failure above leaves it null and the next load tries again.
        forum.forumInfo = info;
    }

    public boolean hasSession() {
        // Checks every stored cookie whatever its host, so a session with any forum counts.
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("session")) {
                return true;
            }
        }
        return false;
    }

    public void clearSession() {
        // Drops the cookies of every forum, not only the current one.
        cookies.getCookieStore().removeAll();
    }

    /**
     * Also drops the subscribed topics of whoever was signed in before.
     */
    public ActionResult signIn(String username, String password) throws XmlRpcException {
        // Cleared before the request, so the cache is emptied even when the login fails or throws.
        current.subscribedTopics.clear();
        // Credentials go as UTF-8 bytes; a null name or password is sent as an empty byte array.
        return result(call(current, "login", bytes(username), bytes(password)), null);
    }

    public ActionResult signUp(long moduleId, String username, String email, String password) throws XmlRpcException {
        ActionResult result = result(call(getForum(moduleId), "sign_up", bytes(username), bytes(email), bytes(password)), null);
        // getForum above made this module current, so signIn logs into the same forum with the
        // same credentials. On failure the sign-up outcome is returned unchanged.
        return result.success ? signIn(username, password) : result;
    }

    public boolean signOut(long moduleId) {
        // Cleared first, so the cache is dropped whether or not logout succeeds.
        clearSubscribedTopics(moduleId);
        try {
            return result(call(getForum(moduleId), "logout"), null).success;
        } catch (XmlRpcException ex) {
            return false;
        }
    }

    /**
     * Sets the forum's user from the session; without one the user stays null.
     */
    public void loadCurrentUser(long moduleId) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        HashMap<String, Object> map = call(forum, "get_user_info");
        // The user fields are read from the top level of this same reply, under the keys user_id,
        // username and icon_url.
        forum.user = Boolean.TRUE.equals(map.get("result")) ? user(map) : null;
    }

    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
        // Example: page 2 with a page size of 20 asks for items 40 to 59. mode is passed through
        // untouched, and a refusal throws from topics.
        return topics(call(getForum(moduleId), "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode));
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        // Keyed by page number alone, so a later call for that page gets the cached list whatever
        // pageSize it passes.
        List<ForumTopic> topics = forum.subscribedTopics.get(page);
        if (topics == null) {
            topics = topics(call(forum, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
            forum.subscribedTopics.put(page, topics);
        }
        // Returns a copy, so callers can edit the list they get without changing the cache.
        return new ArrayList<ForumTopic>(topics);
    }

    public void clearSubscribedTopics(long moduleId) {
        getForum(moduleId).subscribedTopics.clear();
    }

    public void syncSubscribedForums(long moduleId) throws XmlRpcException {
        Forum forum = getForum(moduleId);
        // Replaces the whole list; a reply without forums gives an empty list.
        forum.subscribedForums = subforums(call(forum, "get_subscribed_forum").get("forums"));
    }

    public List<Subforum> getSubscribedForums(long moduleId) {
        // Makes no request: returns the live list from the last syncSubscribedForums, which is
        // empty before the first sync.
        return getForum(moduleId).subscribedForums;
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
        // A null userId goes as an empty string and a null userName as empty bytes, so the server
        // always gets both parameters.
        return topics(call(getForum(moduleId), "get_participated_topic", bytes(userName), userId == null ? "" : userId,
                page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(getForum(moduleId), "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(getForum(moduleId), "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        return topics(call(getForum(moduleId), "search_topic", bytes(query), page * pageSize, page * pageSize + pageSize - 1));
    }

    public TaskResult<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        HashMap<String, Object> map = call(getForum(moduleId), "get_user_topic", bytes(userName), userId == null ? "" : userId);
        // Topics are parsed only when the reply has a topics key; otherwise data stays null. With
        // the key present, a false result throws from topics instead of being returned.
        return result(map, map.containsKey("topics") ? topics(map) : null);
    }

    public TaskResult<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        HashMap<String, Object> map = call(getForum(moduleId), "get_user_reply_post", bytes(userName), userId == null ? "" : userId);
        // Same shape as getTopicsStartedBy, using the user-reply call.
        return result(map, map.containsKey("topics") ? topics(map) : null);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return result(call(getForum(moduleId), "subscribe_topic", topicId), null);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return result(call(getForum(moduleId), "unsubscribe_topic", topicId), null);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws XmlRpcException {
        // Subject and body go as UTF-8 bytes; forumId goes as a plain string.
        return result(call(getForum(moduleId), "new_topic", forumId, bytes(subject), bytes(body)), null);
    }

    /**
     * recipients: user names separated by commas.
     */
    public ActionResult newConversation(long moduleId, String recipients, String subject, String body) throws XmlRpcException {
        List<Object> names = new ArrayList<Object>();
        // Example: "a, ,b" gives the two names a and b; each name is trimmed and blank entries are
        // skipped.
        for (String name : recipients.split(",")) {
            if (name.trim().length() > 0) {
                names.add(bytes(name.trim()));
            }
        }
        // The names array becomes one XML-RPC array parameter, ahead of subject and body.
        return result(call(getForum(moduleId), "new_conversation", names.toArray(), bytes(subject), bytes(body)), null);
    }

    public TaskResult<StatisticsData> getStatistics(long moduleId) throws XmlRpcException {
        HashMap<String, Object> map = call(getForum(moduleId), "get_board_stat");
        StatisticsData data = new StatisticsData();
        // Each count is cast straight to Integer, so a missing key gives null, while a value of
        // another type throws ClassCastException.
        data.totalThreads = (Integer) map.get("total_threads");
        data.totalPosts = (Integer) map.get("total_posts");
        data.totalMembers = (Integer) map.get("total_members");
        data.activeMembers = (Integer) map.get("active_members");
        data.totalOnline = (Integer) map.get("total_online");
        data.guestOnline = (Integer) map.get("guest_online");
        return result(map, data);
    }

    public TaskResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
        HashMap<String, Object> map = call(getForum(moduleId), "get_conversations", page * pageSize, page * pageSize + pageSize - 1);
        ConversationPage data = new ConversationPage();
        data.conversations = new ArrayList<Conversation>();
        // list turns a missing list into no conversations rather than a failure.
        for (Object item : list(map.get("list"))) {
            Map<String, Object> struct = (Map<String, Object>) item;
            Conversation conversation = new Conversation();
            conversation.id = text(struct.get("conv_id"));
            conversation.title = text(struct.get("conv_title"));
            conversation.author = text(struct.get("last_user_id"));
            // A shallow copy, so later changes to this map don't touch the parsed reply.
            conversation.userInfo = new HashMap<String, Object>((Map<String, Object>) struct.get("participants"));
            // The client delivers XML-RPC dateTime values as java.util.Date, hence the cast.
            conversation.date = (Date) struct.get("last_conv_time");
            data.conversations.add(conversation);
        }
        return result(map, data);
    }

    public TaskResult<List<ForumMessage>> getInboxMessages(long moduleId) throws XmlRpcException {
        HashMap<String, Object> map = call(getForum(moduleId), "get_inbox");
        List<ForumMessage> messages = new ArrayList<ForumMessage>();
        for (Object item : list(map.get("messages"))) {
            Map<String, Object> struct = (Map<String, Object>) item;
            ForumMessage message = new ForumMessage();
            message.id = text(struct.get("msg_id"));
            message.subject = text(struct.get("subject"));
            message.sender = text(struct.get("from"));
            message.date = (Date) struct.get("date");
            messages.add(message);
        }
        return result(map, messages);
    }

    public TaskResult<List<ForumUser>> getOnlineUsers(long moduleId) throws XmlRpcException {
        HashMap<String, Object> map = call(getForum(moduleId), "get_online_users");
        List<ForumUser> users = new ArrayList<ForumUser>();
        for (Object item : list(map.get("users"))) {
            // Each entry is read with the same user_id, username and icon_url keys as the
            // signed-in user.
            users.add(user((Map<String, Object>) item));
        }
        return result(map, users);
    }

    /**
     * Synchronized, so only one request runs at a time across all forums. A new client and config
     * are built for each call, bound to the forum's url plus xmlrpc: "a/" gives "a/xmlrpc".
     */
    private synchronized HashMap<String, Object> call(Forum forum, String method, Object... params) throws XmlRpcException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(forum.url + "xmlrpc"));
        } catch (MalformedURLException ex) {
            // A bad url surfaces as the same exception type the callers already handle, with the
            // url as its message.
            throw new XmlRpcException(forum.url, ex);
        }
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The cast requires every method to reply with a struct; any other reply type throws
        // ClassCastException here.
        return (HashMap<String, Object>) client.execute(method, params);
    }

    /**
     * The server's "result" flag and "result_text" message around data; an absent flag counts as
     * success.
     */
    private static <T> TaskResult<T> result(Map<String, Object> map, T data) {
        TaskResult<T> result = new TaskResult<T>();
        // Example: a result of Boolean.FALSE gives false; a missing key, TRUE or a non-Boolean
        // value gives true.
        result.success = !Boolean.FALSE.equals(map.get("result"));
        result.message = text(map.get("result_text"));
        result.data = data;
        return result;
    }

    /**
     * A list call that the server refused throws with its message.
     */
    private static List<ForumTopic> topics(Map<String, Object> map) throws XmlRpcException {
        // Unlike result, a false flag here throws, so list methods never return a refused reply as
        // an empty list.
        if (Boolean.FALSE.equals(map.get("result"))) {
            throw new XmlRpcException(text(map.get("result_text")));
        }
        List<ForumTopic> topics = new ArrayList<ForumTopic>();
        for (Object item : list(map.get("topics"))) {
            Map<String, Object> struct = (Map<String, Object>) item;
            ForumTopic topic = new ForumTopic();
            topic.forumId = text(struct.get("forum_id"));
            // parentForumId and forumId always match for topics built here.
            topic.parentForumId = topic.forumId;
            topic.parentForumName = text(struct.get("forum_name"));
            topic.topicId = text(struct.get("topic_id"));
            topic.title = text(struct.get("topic_title"));
            topic.authorUserName = text(struct.get("topic_author_name"));
            topic.avatarUrl = text(struct.get("icon_url"));
            topic.shortContent = text(struct.get("short_content"));
            topic.postTime = (Date) struct.get("post_time");
            topic.lastReplyTime = (Date) struct.get("last_reply_time");
            // The casts to Integer are unboxed into int, so reply_number and view_number must be
            // present in every topic struct.
            topic.replyCount = (Integer) struct.get("reply_number");
            topic.viewCount = (Integer) struct.get("view_number");
            topic.isNew = Boolean.TRUE.equals(struct.get("new_post"));
            topic.hasNewPost = topic.isNew;
            topic.isClosed = Boolean.TRUE.equals(struct.get("is_closed"));
            topic.isSubscribed = Boolean.TRUE.equals(struct.get("is_subscribed"));
            topic.canSubscribe = Boolean.TRUE.equals(struct.get("can_subscribe"));
            // Replying is allowed exactly when the topic isn't closed; no separate permission is
            // read.
            topic.canReply = !topic.isClosed;
            topics.add(topic);
        }
        return topics;
    }

    private static List<Subforum> subforums(Object array) {
        List<Subforum> subforums = new ArrayList<Subforum>();
        for (Object item : list(array)) {
            Map<String, Object> struct = (Map<String, Object>) item;
            Subforum sub = new Subforum();
            sub.id = text(struct.get("forum_id"));
            sub.name = text(struct.get("forum_name"));
            // Root forums carry the parent id "-1", which ForumBrowseFragment uses as its default
            // forum id.
            sub.parentId = text(struct.get("parent_id"));
            sub.subOnly = Boolean.TRUE.equals(struct.get("sub_only"));
            sub.isNew = Boolean.TRUE.equals(struct.get("new_post"));
            sub.iconUrl = text(struct.get("logo_url"));
            sub.url = text(struct.get("url"));
            subforums.add(sub);
        }
        return subforums;
    }

    private static ForumUser user(Map<String, Object> struct) {
        ForumUser user = new ForumUser();
        user.userId = text(struct.get("user_id"));
        user.userName = text(struct.get("username"));
        user.avatarUrl = text(struct.get("icon_url"));
        return user;
    }

    private static Object[] list(Object array) {
        // A non-null value must be an Object array, which is how the client delivers XML-RPC
        // arrays; anything else throws ClassCastException.
        return array == null ? new Object[0] : (Object[]) array;
    }

    private static byte[] bytes(String text) {
        // Null becomes an empty byte array, so the request always carries the parameter.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        // Byte arrays (XML-RPC base64) are decoded as UTF-8. Other values use toString, so Integer
        // 42 gives "42", and null stays null.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }
}
