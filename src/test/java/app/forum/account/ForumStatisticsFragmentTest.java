/*
 * Tests the statistics card. It lists the server's counts as label and value pairs under a title.
 * It cuts values longer than 20 characters and shows the whole value in a toast on tap. On a
 * failed request it shows only the empty view, with no toast.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appyet.activity.forum.ForumStatisticsActivity;
import com.world.news.alap.pro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.core.helper.BackgroundTask.TaskStatus;
import app.data.StatisticItem;
import it.gmariotti.cardslib.library.view.CardViewNative;

public class ForumStatisticsFragmentTest extends ForumTestCase {
    @Test
    public void cardListsTheServersCounts() {
        ForumStatisticsActivity activity = start(ForumStatisticsActivity.class, intent(ForumStatisticsActivity.class));
        waitFor(() -> activity.findViewById(R.id.card_statistics_stats).getVisibility() == View.VISIBLE);
        // The texts come in layout order: the card title, then each label followed by its value.
        assertEquals(List.of("Statistics", "Threads", "32", "Posts", "69", "Members", "3", "Active members", "3",
                "Online", "0", "Guests", "1"), texts(activity.findViewById(R.id.card_statistics_stats)));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void longValuesAreCutAndATapToastsTheWholeValue() {
        ForumStatisticsActivity activity = start(ForumStatisticsActivity.class, intent(ForumStatisticsActivity.class));
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waiting for the fragment's own load to finish keeps that load from replacing the card
        // built below.
        waitFor(() -> fragment.task.getStatus() == TaskStatus.FINISHED);
        StatisticItem twenty = new StatisticItem();
        twenty.label = "Twenty";
        twenty.value = "12345678901234567890";
        StatisticItem longer = new StatisticItem();
        longer.label = "Longer";
        longer.value = "123456789012345678901";
        // StatisticsListCard is an inner class, so it is created from the fragment instance.
        ForumStatisticsFragment.StatisticsListCard card = fragment.new StatisticsListCard(app);
        card.setItems(List.of(twenty, longer));
        CardViewNative view = activity.findViewById(R.id.card_statistics_stats);
        view.replaceCard(card);
        // The 20-digit value stays whole; the 21-digit one keeps its first 19 digits and gains an
        // ellipsis.
        assertEquals(List.of("Statistics", "Twenty", "12345678901234567890", "Longer", "1234567890123456789..."), texts(view));
        ((LinearLayout) view.getChildAt(1)).getChildAt(1).performClick();
        // Clicking that child of the card view toasts the uncut 21-digit value, not the shortened
        // text.
        assertEquals("123456789012345678901", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestShowsTheEmptyViewWithoutAToast() {
        // Stopping the server before the screen starts makes its first and only request fail.
        server.stop();
        ForumStatisticsActivity activity = start(ForumStatisticsActivity.class, intent(ForumStatisticsActivity.class));
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> fragment.task.getStatus() == TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        // This failure shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }
}
