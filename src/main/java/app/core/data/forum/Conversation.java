/*
 * Plain holder of one conversation's summary as ForumService.getConversations fills it; date holds
 * the server's last_conv_time value.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    /** The id of the participant who wrote last; a key of userInfo. */
    public String author;
    /** The server's participants: user id to a map of "username" (bytes) and "icon_url". */
    public HashMap<String, Object> userInfo;
    public Date date;
}
