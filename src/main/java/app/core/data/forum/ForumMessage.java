/*
 * Plain holder that ForumService.getInboxMessages fills, with sender taken from the server's from
 * field.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A private message in the signed-in user's inbox.
 */
public class ForumMessage {
    public String id;
    public String subject;
    public String sender;
    public Date date;
}
