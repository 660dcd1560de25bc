package forum.server;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the forum server the app talks to (the real one can't be had here): an XML-RPC
 * server (Apache XML-RPC's ServletWebServer) over an in-memory forum of users, forums, topics and
 * posts, subscriptions, conversations and inbox messages. Every answer is computed from that data.
 * A signed-in session lives under the "session" cookie; other clients get a "visitor" cookie and
 * count as guests. Texts travel as UTF-8 bytes (base64). Run on its own with `main PORT`, or start
 * it in-process with start(0) for a free port.
 */
public class ForumServer extends XmlRpcServlet {
    static class User {
        String id, name, email, password;
        Set<String> topics = new LinkedHashSet<>(), forums = new LinkedHashSet<>();
    }

    static class Board {
        String id, name, parentId;
        boolean subOnly;
    }

    static class Post {
        User author;
        String body;
        Date date;
    }

    static class Topic {
        String id, forumId, title, mode;
        boolean closed;
        int views;
        List<Post> posts = new ArrayList<>();
        Set<User> readers = new HashSet<>();
    }

    static class Conversation {
        String id, title;
        List<User> participants = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    static class Message {
        String id, subject;
        User from, to;
        Date date;
    }

    /** What the forum offers; the client shows its account and forum rows by these. */
    public final Map<String, Object> config = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final List<Board> boards = new ArrayList<>();
    final List<Topic> topics = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, Long> visitors = new HashMap<>();
    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();
    private ServletWebServer webServer;

    public static void main(String[] args) throws Exception {
        ForumServer server = start(Integer.parseInt(args[0]));
        System.out.println("Forum stand-in server on http://localhost:" + server.getPort() + "/");
    }

    public static ForumServer start(int port) throws ServletException, IOException {
        ForumServer server = new ForumServer();
        server.seed();
        server.webServer = new ServletWebServer(server, port);
        server.webServer.start();
        return server;
    }

    public int getPort() {
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        request.set(req);
        response.set(resp);
        synchronized (this) {
            String visitor = cookie("visitor");
            if (user() == null) {
                if (visitor == null) {
                    visitor = UUID.randomUUID().toString();
                    resp.setHeader("Set-Cookie", "visitor=" + visitor + "; Path=/");
                }
                visitors.put(visitor, System.currentTimeMillis());
            }
        }
        super.doPost(req, resp);
    }

    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() {
        return name -> req -> {
            synchronized (ForumServer.this) {
                return call(name, req);
            }
        };
    }

    private Object call(String method, XmlRpcRequest req) throws XmlRpcException {
        User me = user();
        switch (method) {
            case "get_config":
                return config;
            case "get_forum": {
                List<Object> forums = new ArrayList<>();
                for (Board board : boards) {
                    forums.add(forum(board, me));
                }
                return map("forums", forums.toArray());
            }
            case "login": {
                User user = userNamed(text(req, 0));
                if (user == null || !user.password.equals(text(req, 1))) {
                    return failure("Incorrect username or password.");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                visitors.remove(cookie("visitor"));
                response.get().setHeader("Set-Cookie", "session=" + token + "; Path=/");
                return map("result", true, "user_id", user.id);
            }
            case "logout":
                sessions.remove(cookie("session"));
                response.get().setHeader("Set-Cookie", "session=; Path=/; Max-Age=0");
                return map("result", true);
            case "sign_up": {
                String name = text(req, 0), email = text(req, 1), password = text(req, 2);
                if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    return failure("Enter a username, an email address and a password.");
                }
                if (userNamed(name) != null) {
                    return failure("The username " + name + " is taken.");
                }
                addUser(name, email, password);
                return map("result", true);
            }
            case "get_user_info":
                return me == null ? failure("Not signed in.") : user(me, "result", true);
            case "get_topic": {
                String forumId = (String) req.getParameter(0), mode = (String) req.getParameter(3);
                return topicList(t -> t.forumId.equals(forumId) && t.mode.equals(mode), me, req, 1);
            }
            case "get_latest_topic":
                return topicList(t -> true, me, req, 0);
            case "search_topic": {
                String query = text(req, 0).toLowerCase();
                if (query.isEmpty()) {
                    return failure("Enter something to search for.");
                }
                return topicList(t -> t.title.toLowerCase().contains(query)
                        || t.posts.stream().anyMatch(p -> p.body.toLowerCase().contains(query)), me, req, 1);
            }
            case "get_participated_topic": {
                User user = userOf(req);
                return user == null ? failure("No such user.")
                        : topicList(t -> t.posts.stream().anyMatch(p -> p.author == user), me, req, 2);
            }
            case "get_user_topic": {
                User user = userOf(req);
                return user == null ? failure("No such user.") : topicList(t -> t.posts.get(0).author == user, me, req, -1);
            }
            case "get_user_reply_post": {
                User user = userOf(req);
                return user == null ? failure("No such user.")
                        : topicList(t -> t.posts.subList(1, t.posts.size()).stream().anyMatch(p -> p.author == user), me, req, -1);
            }
            case "get_online_users": {
                List<Object> list = new ArrayList<>();
                for (User user : new LinkedHashSet<>(sessions.values())) {
                    list.add(user(user));
                }
                return map("result", true, "users", list.toArray());
            }
            case "get_board_stat": {
                Set<User> posters = new HashSet<>();
                int posts = 0;
                for (Topic t : topics) {
                    posts += t.posts.size();
                    t.posts.forEach(p -> posters.add(p.author));
                }
                long since = System.currentTimeMillis() - 15 * 60 * 1000;
                return map("total_threads", topics.size(), "total_posts", posts, "total_members", users.size(),
                        "active_members", posters.size(), "total_online", new HashSet<>(sessions.values()).size(),
                        "guest_online", (int) visitors.values().stream().filter(seen -> seen > since).count());
            }
        }
        if (me == null) {
            return failure("Please sign in first.");
        }
        switch (method) {
            case "get_subscribed_topic":
                return topicList(t -> me.topics.contains(t.id), me, req, 0);
            case "get_unread_topic":
                return topicList(t -> !t.readers.contains(me), me, req, 0);
            case "get_subscribed_forum": {
                List<Object> forums = new ArrayList<>();
                for (Board board : boards) {
                    if (me.forums.contains(board.id)) {
                        forums.add(forum(board, me));
                    }
                }
                return map("result", true, "forums", forums.toArray());
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                String topicId = (String) req.getParameter(0);
                if (topics.stream().noneMatch(t -> t.id.equals(topicId))) {
                    return failure("No such topic.");
                }
                if (method.equals("subscribe_topic")) {
                    me.topics.add(topicId);
                } else {
                    me.topics.remove(topicId);
                }
                return map("result", true);
            }
            case "new_topic": {
                String forumId = (String) req.getParameter(0), subject = text(req, 1).trim();
                Board board = boards.stream().filter(b -> b.id.equals(forumId)).findFirst().orElse(null);
                if (board == null || board.subOnly) {
                    return failure("Topics can't be posted in this forum.");
                }
                if (subject.isEmpty()) {
                    return failure("The subject is empty.");
                }
                addTopic(forumId, subject, "", me, text(req, 2), new Date());
                return map("result", true);
            }
            case "new_conversation": {
                Conversation conversation = new Conversation();
                conversation.participants.add(me);
                for (Object name : (Object[]) req.getParameter(0)) {
                    User user = userNamed(new String((byte[]) name, StandardCharsets.UTF_8));
                    if (user == null) {
                        return failure("No such user: " + new String((byte[]) name, StandardCharsets.UTF_8));
                    }
                    conversation.participants.add(user);
                }
                if (conversation.participants.size() == 1) {
                    return failure("Name at least one recipient.");
                }
                conversation.title = text(req, 1).trim();
                if (conversation.title.isEmpty()) {
                    return failure("The subject is empty.");
                }
                conversation.id = String.valueOf(conversations.size() + 1);
                conversation.messages.add(post(me, text(req, 2), new Date()));
                conversations.add(conversation);
                return map("result", true);
            }
            case "get_conversations": {
                List<Object> list = new ArrayList<>();
                for (Conversation c : conversations) {
                    if (c.participants.contains(me)) {
                        Map<String, Object> participants = new HashMap<>();
                        for (User user : c.participants) {
                            participants.put(user.id, map("username", bytes(user.name), "icon_url", ""));
                        }
                        Post last = c.messages.get(c.messages.size() - 1);
                        list.add(map("conv_id", c.id, "conv_title", bytes(c.title), "last_user_id", last.author.id,
                                "last_conv_time", last.date, "participants", participants));
                    }
                }
                list.sort(Comparator.comparing(c -> (Date) ((Map<?, ?>) c).get("last_conv_time")).reversed());
                return map("result", true, "list", page(list, req, 0));
            }
            case "get_inbox": {
                List<Object> list = new ArrayList<>();
                for (Message m : messages) {
                    if (m.to == me) {
                        list.add(map("msg_id", m.id, "subject", bytes(m.subject), "from", bytes(m.from.name), "date", m.date));
                    }
                }
                return map("result", true, "messages", list.toArray());
            }
        }
        throw new XmlRpcException("No such method: " + method);
    }

    /**
     * The topics that pass the filter, latest post first, paged from the parameters at index
     * first (start) and first + 1 (end, inclusive); first -1 gives them all.
     */
    private Map<String, Object> topicList(Predicate<Topic> filter, User me, XmlRpcRequest req, int first) {
        List<Object> list = new ArrayList<>();
        topics.stream().filter(filter).sorted(Comparator.comparing((Topic t) -> last(t).date).reversed())
                .forEach(t -> list.add(topic(t, me)));
        return map("result", true, "topics", first < 0 ? list.toArray() : page(list, req, first));
    }

    private static Object[] page(List<Object> list, XmlRpcRequest req, int first) {
        int start = Math.min((Integer) req.getParameter(first), list.size());
        int end = Math.min((Integer) req.getParameter(first + 1) + 1, list.size());
        return list.subList(start, Math.max(start, end)).toArray();
    }

    private Map<String, Object> topic(Topic t, User me) {
        Post first = t.posts.get(0);
        Board board = boards.stream().filter(b -> b.id.equals(t.forumId)).findFirst().get();
        return map("forum_id", t.forumId, "forum_name", bytes(board.name), "topic_id", t.id,
                "topic_title", bytes(t.title), "topic_author_name", bytes(first.author.name), "icon_url", "",
                "short_content", bytes(first.body.length() > 100 ? first.body.substring(0, 100) : first.body),
                "post_time", first.date, "last_reply_time", last(t).date, "reply_number", t.posts.size() - 1,
                "view_number", t.views, "new_post", me != null && !t.readers.contains(me), "is_closed", t.closed,
                "is_subscribed", me != null && me.topics.contains(t.id), "can_subscribe", me != null);
    }

    private Map<String, Object> forum(Board board, User me) {
        boolean unread = me != null && topics.stream().anyMatch(t -> t.forumId.equals(board.id) && !t.readers.contains(me));
        return map("forum_id", board.id, "forum_name", bytes(board.name), "parent_id", board.parentId,
                "sub_only", board.subOnly, "new_post", unread, "logo_url", "", "url", "");
    }

    private static Map<String, Object> user(User user, Object... more) {
        Map<String, Object> map = map("user_id", user.id, "username", bytes(user.name), "icon_url", "");
        map.putAll(map(more));
        return map;
    }

    private static Post last(Topic t) {
        return t.posts.get(t.posts.size() - 1);
    }

    private User user() {
        return sessions.get(cookie("session"));
    }

    private User userNamed(String name) {
        return users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The user named by the parameters 0 (name) and 1 (id); the id wins when given. */
    private User userOf(XmlRpcRequest req) {
        String id = (String) req.getParameter(1);
        return id.isEmpty() ? userNamed(text(req, 0)) : users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    private String cookie(String name) {
        String header = request.get().getHeader("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String text(XmlRpcRequest req, int index) {
        return new String((byte[]) req.getParameter(index), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> failure(String message) {
        return map("result", false, "result_text", bytes(message));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private User addUser(String name, String email, String password) {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.name = name;
        user.email = email;
        user.password = password;
        users.add(user);
        return user;
    }

    private void addBoard(String id, String name, String parentId, boolean subOnly) {
        Board board = new Board();
        board.id = id;
        board.name = name;
        board.parentId = parentId;
        board.subOnly = subOnly;
        boards.add(board);
    }

    private static Post post(User author, String body, Date date) {
        Post post = new Post();
        post.author = author;
        post.body = body;
        post.date = date;
        return post;
    }

    private Topic addTopic(String forumId, String title, String mode, User author, String body, Date date) {
        Topic topic = new Topic();
        topic.id = String.valueOf(topics.size() + 1);
        topic.forumId = forumId;
        topic.title = title;
        topic.mode = mode;
        topic.posts.add(post(author, body, date));
        topic.readers.add(author);
        topics.add(topic);
        return topic;
    }

    /**
     * The forum a fresh server holds: three members (password "secret"), a category of two
     * forums, one forum with 25 topics besides two stickies and an announcement, subscriptions,
     * 22 conversations and two inbox messages for alice.
     */
    private void seed() {
        for (String key : new String[] {"guest_search", "sign_up", "messaging", "conversation", "people", "statistics", "unread"}) {
            config.put(key, true);
        }
        User alice = addUser("alice", "alice@example.org", "secret");
        User bob = addUser("bob", "bob@example.org", "secret");
        User carol = addUser("carol", "carol@example.org", "secret");
        addBoard("1", "General", "-1", false);
        addBoard("11", "Introductions", "1", false);
        addBoard("12", "Off-topic", "1", false);
        addBoard("2", "Support", "-1", true);
        addBoard("21", "Android", "2", false);
        addBoard("22", "Desktop", "2", false);
        addBoard("3", "Marketplace", "-1", false);
        long hour = 3600 * 1000L, now = System.currentTimeMillis();
        for (int i = 1; i <= 25; i++) {
            Topic topic = addTopic("21", "Android question " + i, "", i % 2 == 0 ? bob : carol,
                    "How do I fix problem number " + i + "?", new Date(now - (100 - i) * hour));
            topic.views = i * 3;
            for (int r = 0; r < i % 4; r++) {
                topic.posts.add(post(r % 2 == 0 ? alice : bob, "Reply " + r, new Date(now - (100 - i) * hour + (r + 1) * 60000)));
                topic.readers.add(topic.posts.get(r + 1).author);
            }
        }
        addTopic("21", "Read this before posting", "TOP", alice, "Search first, then ask.", new Date(now - 200 * hour));
        addTopic("21", "Frequently asked questions", "TOP", alice, "Answers to common questions.", new Date(now - 190 * hour));
        addTopic("21", "Welcome to Support", "ANN", alice, "Support forums are open.", new Date(now - 300 * hour));
        addTopic("11", "Hello from bob", "", bob, "Hi all, I am bob.", new Date(now - 50 * hour));
        addTopic("12", "Favourite films", "", carol, "Which films do you like?", new Date(now - 40 * hour)).closed = true;
        addTopic("22", "Desktop sync fails", "", bob, "Sync stops at 50%.", new Date(now - 30 * hour));
        addTopic("3", "Selling a bike", "", carol, "A red bike, barely used.", new Date(now - 20 * hour));
        alice.topics.add("1");
        alice.topics.add("2");
        alice.forums.add("12");
        alice.forums.add("2");
        for (int i = 1; i <= 22; i++) {
            Conversation conversation = new Conversation();
            conversation.id = String.valueOf(i);
            conversation.title = "Conversation " + i;
            User other = i % 2 == 0 ? bob : carol;
            conversation.participants.add(alice);
            conversation.participants.add(other);
            conversation.messages.add(post(other, "Message " + i, new Date(now - (30 - i) * hour)));
            conversations.add(conversation);
        }
        for (int i = 1; i <= 2; i++) {
            Message message = new Message();
            message.id = String.valueOf(i);
            message.subject = "Inbox message " + i;
            message.from = bob;
            message.to = alice;
            message.date = new Date(now - i * hour);
            messages.add(message);
        }
    }
}
