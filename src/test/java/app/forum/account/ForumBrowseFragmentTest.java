/*
 * Checks the forum browser inside the main screen. Tapping a forum with child forums replaces the
 * list with those children, and tapping a leaf forum opens its topic list. Each back press undoes
 * one such step until the last press finishes the activity. The helpers read the browser's state
 * through the child fragment manager of the main content fragment.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.world.news.alap.pro.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.Subforum;

public class ForumBrowseFragmentTest extends ForumTestCase {
    private MainActivity activity;

    private FragmentManager browser() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
    }

    /**
     * Returns the forum names in the browse frame's list. While the fragment, its view or its
     * adapter is not there yet it returns an empty list, so waitFor can poll it safely.
     */
    private List<String> forums() {
        List<String> names = new ArrayList<String>();
        Fragment fragment = browser().findFragmentById(R.id.forum_browse_root_frame);
        ListView list = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
            names.add(((Subforum) list.getItemAtPosition(i)).name);
        }
        return names;
    }

    private void open(String name) {
        ListView list = browser().findFragmentById(R.id.forum_browse_root_frame).getView().findViewById(R.id.list);
        // The name must be on screen, since its index in forums() is used as the list position.
        // Idling then runs the fragment transaction that the click starts.
        shadowOf(list).performItemClick(forums().indexOf(name));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drillDownAndBackOneStepAtATime() {
        activity = start(MainActivity.class, intent(MainActivity.class));
        waitFor(() -> forums().equals(List.of("General", "Support", "Marketplace")));
        open("Support");
        waitFor(() -> forums().equals(List.of("Android", "Desktop")));
        open("Android");
        ForumTopicFragment topics = (ForumTopicFragment) browser().findFragmentById(R.id.forum_topic_root_frame);
        assertEquals("21", topics.forumId);
        // There are two back stack entries: one for the Support child list and one for the Android
        // topic list.
        assertEquals(2, browser().getBackStackEntryCount());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, browser().findFragmentById(R.id.forum_topic_root_frame));
        assertEquals(List.of("Android", "Desktop"), forums());
        activity.onBackPressed();
        waitFor(() -> forums().equals(List.of("General", "Support", "Marketplace")));
        assertFalse(activity.isFinishing());
        // With the back stack empty, the next back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forumsWithChildrenOpenTheirListAndLeavesTheirTopics() {
        activity = start(MainActivity.class, intent(MainActivity.class));
        waitFor(() -> forums().size() == 3);
        open("General");
        waitFor(() -> forums().equals(List.of("Introductions", "Off-topic")));
        activity.onBackPressed();
        waitFor(() -> forums().size() == 3);
        open("Marketplace");
        assertEquals("3", ((ForumTopicFragment) browser().findFragmentById(R.id.forum_topic_root_frame)).forumId);
    }
}
