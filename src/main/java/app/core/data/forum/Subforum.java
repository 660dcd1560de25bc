/*
 * One node of the flat forum list that ForumService.subforums builds; parentId ties each node to
 * its parent's id.
 */
package app.core.data.forum;

public class Subforum {
    public String id;
    public String name;
    /** "-1" for a root forum. */
    public String parentId;
    /** A category that holds only subforums, no topics of its own. */
    public boolean subOnly;
    public String iconUrl;
    public boolean isNew;
    public String url;
}
