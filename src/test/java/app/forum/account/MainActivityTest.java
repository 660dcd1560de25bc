/*
 * Starts MainActivity, checks that the tab bar has six tabs with Forums selected, waits for the
 * forum list to fill, then checks the visible texts and the list's row count.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.world.news.alap.pro.R;

import org.junit.Test;

import java.util.List;

public class MainActivityTest extends ForumTestCase {
    /** Also the README's start: prints what the first screen shows. */
    @Test
    public void firstScreenShowsTabsAndRootForums() {
        MainActivity activity = start(MainActivity.class, intent(MainActivity.class));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Forums", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        // The instanceof test guards the cast, so the condition is false rather than throwing
        // while the view is missing or of another kind.
        waitFor(() -> activity.findViewById(R.id.list) instanceof ListView
                && ((ListView) activity.findViewById(R.id.list)).getCount() > 0);
        ListView list = activity.findViewById(R.id.list);
        // A ListView creates row views only during layout, so laying it out at 1080 by 5000 pixels
        // makes its rows exist before the texts are gathered.
        list.layout(0, 0, 1080, 5000);
        List<String> screen = texts(activity.getWindow().getDecorView());
        System.out.println("First screen: " + screen);
        assertTrue(screen.containsAll(List.of("Forum", "Forums", "Account", "General", "Support", "Marketplace")));
        assertEquals(3, list.getCount());
    }
}
