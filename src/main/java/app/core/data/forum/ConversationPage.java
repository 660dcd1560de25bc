/*
 * Holds one fetched page of conversations, in the server's order.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations;
}
