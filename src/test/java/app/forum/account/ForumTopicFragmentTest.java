/*
 * Tests the topic list fragment in each place it is shown: a forum's topics reached through the
 * browser, the main screen's other tabs, a member's profile tabs and search results. The helpers
 * start a fresh main screen, drill into forums or pick a tab, and wait for the fragment's current
 * load task to finish before reading its adapter. The tests cover paging at the footer, refresh,
 * posting a new topic, the context menu's subscribe and share items, hiding the bars on scroll,
 * and the failures that show the error toast and empty view.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.tabs.TabLayout;
import com.world.news.alap.pro.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumListItem.ItemType;
import app.core.data.forum.Subforum;
import app.core.helper.BackgroundTask.TaskStatus;

public class ForumTopicFragmentTest extends ForumTestCase {
    private MainActivity activity;

    /**
     * This is the fragment in the main content frame, whose child fragment manager holds the
     * browse and topic frames.
     */
    private Fragment container() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Opens the Forums tab and taps the named forums in turn; returns the topic list they lead to. */
    private ForumTopicFragment openForum(String... names) {
        // Starts a fresh main screen on every call and keeps it in activity for the test's later
        // steps.
        activity = start(MainActivity.class, intent(MainActivity.class));
        for (String name : names) {
            // Waits until the browse list exists and shows the name, then taps it at its adapter
            // index and idles so the transaction commits.
            waitFor(() -> container().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) != null
                    && names(browseList()).contains(name));
            shadowOf(browseList()).performItemClick(names(browseList()).indexOf(name));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last name must be a forum that opens topics; otherwise the topic frame stays empty.
        return loaded((ForumTopicFragment) container().getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame));
    }

    private ListView browseList() {
        return (ListView) container().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame).getView().findViewById(R.id.list);
    }

    /**
     * Reads names straight from the adapter, and returns an empty list while no adapter is set.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Subforum) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private ForumTopicFragment loaded(ForumTopicFragment topics) {
        // The null check on loadTask lets this poll before the first load has started.
        waitFor(() -> topics.loadTask != null && topics.loadTask.getStatus() == TaskStatus.FINISHED);
        return topics;
    }

    private static List<String> titles(ForumTopicFragment topics) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; topics.adapter != null && i < topics.adapter.getCount(); i++) {
            // Forum rows are written as "forum" plus the forum name, so assertions can tell them
            // apart from topic titles.
            titles.add(topics.adapter.getItem(i).type == ItemType.Forum
                    ? "forum " + topics.adapter.getItem(i).forumName : topics.adapter.getItem(i).title);
        }
        return titles;
    }

    private ForumTopicFragment showTab(int position) {
        activity = start(MainActivity.class, intent(MainActivity.class));
        // The first tab's forum list is loaded before another tab is picked.
        waitFor(() -> !names(browseList()).isEmpty());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen tab's topic list takes the browse frame, so it is looked up there.
        return loaded((ForumTopicFragment) container().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
    }

    private void contextItem(ForumTopicFragment topics, int itemId, int row) {
        // The menu info holds the list position, so row is shifted past the header views. The view
        // is null and the id is 0.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row + topics.headerCount, 0);
        // onContextItemSelected is called directly, with a menu item whose getMenuInfo returns
        // that info, so no menu is shown.
        topics.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    private int subscribedCount() {
        try {
            // The manager's stored list is cleared first, so the count comes from a fresh request
            // for the first 20 topics. Checked exceptions are rethrown unchecked so that waitFor
            // can call this.
            app.forumManager.clearSubscribedTopics(1);
            return app.forumManager.getSubscribedTopics(1, 0, 20).size();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void browseShowsAnnouncementAndStickiesFirstAndLoadsPageTwoAtTheFooter() {
        ForumTopicFragment topics = openForum("Support", "Android");
        List<String> titles = titles(topics);
        // An announcement and two stickies come before the newest normal topic.
        assertEquals(List.of("Welcome to Support", "Read this before posting", "Frequently asked questions", "Android question 25"),
                titles.subList(0, 4));
        // There are 23 rows: the 3 pinned ones plus a first page of 20 topics.
        assertEquals(23, titles.size());
        // Row 3 is the first normal topic; its author, reply count and view count come from the
        // server.
        View row = topics.adapter.getView(3, null, topics.listView);
        assertEquals("carol", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.reply_num)).getText().toString());
        assertEquals("75", ((TextView) row.findViewById(R.id.view_num)).getText().toString());
        assertEquals(View.VISIBLE, topics.adapter.getView(1, null, topics.listView).findViewById(R.id.topic_sticky).getVisibility());

        // A very tall layout brings the footer into view and loads page two. Three pinned rows
        // plus 25 topics gives 28, after which hasMore is false and the footer is gone.
        topics.listView.layout(0, 0, 1080, 100000);
        waitFor(() -> topics.adapter.getCount() == 28);
        assertEquals("Android question 1", titles(topics).get(27));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());

        // Refresh goes back to page 0 and shows only the first page, 23 rows.
        topics.onRefresh();
        waitFor(() -> topics.page == 0 && topics.loadTask.getStatus() == TaskStatus.FINISHED);
        assertEquals(23, topics.adapter.getCount());
        topics.listView.layout(0, 0, 1080, 99999);
        waitFor(() -> topics.adapter.getCount() == 28);

        // Tapping the row at adapter index 3 records it as the selected item and starts a view
        // intent for that topic's page in forum 21.
        shadowOf(topics.listView).performItemClick(3 + topics.headerCount);
        assertEquals("Android question 25", app.forumState.selectedItem.title);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("topic?f=21&t=25"));
    }

    @Test
    public void newTopicIsPostedAndTheListReloadsWithIt() throws Exception {
        signIn("alice");
        ForumTopicFragment topics = openForum("Support", "Android");
        // When signed in, the floating button starts the new-topic form for a result and passes
        // the forum id.
        topics.floatingButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("21", started.intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity form = start(ForumNewTopicActivity.class, started.intent);
        // Sending with both fields empty fails on the subject first.
        form.findViewById(R.id.send).performClick();
        waitFor(() -> find(form.findViewById(R.id.message), "The subject is empty.") != null);
        ((EditText) form.findViewById(R.id.field1)).setText("Battery drains fast");
        ((EditText) form.findViewById(R.id.field2)).setText("Since the update.");
        form.findViewById(R.id.send).performClick();
        waitFor(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());
        // The form's result code 1 is handed back to the main screen, which reloads the list.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitFor(() -> titles(topics).contains("Battery drains fast"));
        // The new topic lands at index 3, right after the pinned rows.
        assertEquals("Battery drains fast", titles(topics).get(3));
    }

    @Test
    public void signedOutNewTopicOpensSignIn() {
        ForumTopicFragment topics = openForum("Marketplace");
        topics.floatingButton.performClick();
        // When signed out, the same button opens the sign-in screen from the application context.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachModeAsksItsOwnList() throws Exception {
        // Only the stored sign-in is set here, with no sign-in call to the manager, and the
        // subscribed tab still loads.
        storeSignIn("alice");
        ForumTopicFragment subscribed = showTab(1);
        // Tab 1 lists forum rows before topic rows.
        assertEquals(List.of("forum Off-topic", "forum Support", "Android question 2", "Android question 1"), titles(subscribed));
        // Tapping the forum at adapter index 1 opens its child forums in the browser, with one
        // back stack entry.
        shadowOf(subscribed.listView).performItemClick(1 + subscribed.headerCount);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> names(browseList()).equals(List.of("Android", "Desktop")));
        assertEquals(1, container().getChildFragmentManager().getBackStackEntryCount());

        // Tabs 2, 3 and 4 each ask the server for their own list. Tab 4's full first page of 20
        // leaves hasMore true.
        assertEquals(10, titles(showTab(2)).size());
        assertEquals("Selling a bike", titles(showTab(3)).get(0));
        ForumTopicFragment participated = showTab(4);
        assertEquals(20, titles(participated).size());
        assertTrue(participated.hasMore);

        ForumProfileActivity profile = start(ForumProfileActivity.class, intent(ForumProfileActivity.class)
                .putExtra("ARG_USER_NAME", "alice").putExtra("ARG_USER_ID", "1"));
        // The profile's first tab lists 3 topics and its second lists 19, with no further page.
        ForumTopicFragment started = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(3, titles(started).size());
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ForumTopicFragment replied = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(19, titles(replied).size());
        assertFalse(replied.hasMore);

        // The upper-case query still finds the lower-case title.
        ForumSearchActivity search = start(ForumSearchActivity.class, intent(ForumSearchActivity.class).putExtra("ARG_SEARCH_QUERY", "BIKE"));
        assertEquals(List.of("Selling a bike"),
                titles(loaded((ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.fragment_container))));
    }

    @Test
    public void subscribedShowsTheTopicsOfTheMemberNowSignedIn() throws Exception {
        signIn("carol");
        // The first member gets an empty list. Signing in as the second member then shows that
        // member's rows, not the earlier result.
        assertEquals(List.of(), titles(showTab(1)));
        signIn("alice");
        assertEquals(List.of("forum Off-topic", "forum Support", "Android question 2", "Android question 1"), titles(showTab(1)));
    }

    @Test
    public void contextMenuTogglesSubscriptionAndShares() throws Exception {
        signIn("alice");
        ForumTopicFragment topics = openForum("Support", "Android");
        // Laying the list out creates its child views, so the subscribe icon can be checked.
        topics.listView.layout(0, 0, 1080, 2000);
        contextItem(topics, R.id.menu_toggle_subscribe, 3);
        // The icon shows at once, before the request completes. With the list at its top, the
        // child index equals the list position.
        assertEquals(View.VISIBLE, topics.listView.getChildAt(3 + topics.headerCount).findViewById(R.id.subscribe_icon).getVisibility());
        // The server's count of subscribed topics reaches 3 once the request completes.
        waitFor(() -> subscribedCount() == 3);
        assertTrue(topics.adapter.getItem(3).isSubscribed);

        contextItem(topics, R.id.menu_share, 3);
        // Share starts a chooser whose wrapped intent carries the title, a blank line, and the
        // topic's address under the forum URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Android question 25\n\n" + app.forumManager.getForum(1).url + "topic?f=21&t=25",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        ForumTopicFragment topics = openForum("Marketplace");
        // Scrolling up hides the toolbar, the tabs and the floating button; scrolling down brings
        // all three back.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(topics.floatingButton.isHidden());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertFalse(topics.floatingButton.isHidden());
    }

    @Test
    public void failuresShowTheErrorAndTheEmptyView() {
        // An unknown member with an empty id makes the server answer with its own message, shown
        // as a toast over the empty view.
        ForumProfileActivity profile = start(ForumProfileActivity.class, intent(ForumProfileActivity.class)
                .putExtra("ARG_USER_NAME", "nobody").putExtra("ARG_USER_ID", ""));
        ForumTopicFragment topics = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals("No such user.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics.emptyView.getVisibility());

        // With the server stopped, the latest-topics tab shows the standard error toast and the
        // empty view in place of the list.
        server.stop();
        ForumTopicFragment latest = showTab(3);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, latest.emptyView.getVisibility());
        assertEquals(View.GONE, latest.listView.getVisibility());
    }

    @Test
    public void aFailedLaterPageKeepsItsRowsRetriesOnScrollAndATapOnTheFooterOpensNothing() {
        ForumTopicFragment topics = openForum("Support", "Android");
        server.stop();
        // The first page is already loaded. Scrolling to the footer asks for page two, which fails
        // but leaves the 23 rows in place.
        scrollToEnd(topics.listView);
        waitFor(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(topics.listView.isShown());
        assertEquals(23, topics.adapter.getCount());
        ForumTopicFragment.LoadTopicsTask failed = topics.loadTask;
        // Scrolling back and then to the end again starts a new load task as a retry.
        topics.listView.scrollListBy(-100);
        scrollToEnd(topics.listView);
        assertNotSame(failed, topics.loadTask);
        // The last child is the footer, and tapping it selects nothing.
        tap(topics.listView, topics.listView.getChildAt(topics.listView.getChildCount() - 1));
        assertNull(app.forumState.selectedItem);
    }
}
