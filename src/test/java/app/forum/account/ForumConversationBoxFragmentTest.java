/*
 * Tests the conversation box screen: its paged list of conversations, the refresh and
 * new-conversation menu items, and its behaviour when the member is signed out or the server
 * stops. The list has a header at position 0 and, while more pages remain, a footer at the end.
 * Adapter counts therefore include both, and row() skips the header. A new conversation is posted
 * through its own form, and that form's result is handed back to the list screen to make it
 * reload.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.world.news.alap.pro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.Conversation;

public class ForumConversationBoxFragmentTest extends ForumTestCase {
    private ForumConversationActivity activity;

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    /**
     * Position 0 is the list's header, so row 0 is the first conversation.
     */
    private Conversation row(int position) {
        return (Conversation) list().getItemAtPosition(position + 1);
    }

    @Test
    public void listPagesAndANewConversationReloadsIt() throws Exception {
        signIn("alice");
        activity = start(ForumConversationActivity.class, intent(ForumConversationActivity.class));
        waitFor(() -> list().getVisibility() == View.VISIBLE);
        // The first page holds 20 conversations; the 2 subtracted are the header and the footer.
        assertEquals(20, list().getAdapter().getCount() - 2);
        assertEquals("Conversation 22", row(0).title);
        View view = list().getAdapter().getView(1, null, list());
        assertEquals("bob", ((TextView) view.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Conversation 22", ((TextView) view.findViewById(R.id.conversationtitle)).getText().toString());

        // A very tall layout brings the footer into view, which loads the second page. One header
        // plus 22 conversations gives 23, and the footer is removed because nothing is left.
        list().layout(0, 0, 1080, 100000);
        waitFor(() -> list().getAdapter().getCount() == 23);
        assertEquals("Conversation 1", row(21).title);
        assertEquals(0, list().getFooterViewsCount());

        // Refresh starts again from the first page and puts the footer back.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> list().getVisibility() == View.VISIBLE);
        assertEquals(1, list().getFooterViewsCount());
        scrollToEnd(list());
        waitFor(() -> list().getAdapter().getCount() == 23);

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The new-conversation form is started for a result with request code 8.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity form = start(ForumNewConversationActivity.class, started.intent);
        ((EditText) form.findViewById(R.id.field2)).setText("Lunch");
        form.findViewById(R.id.send).performClick();
        // A subject with no recipient is refused first; after that, a recipient with an empty
        // subject is refused.
        waitFor(() -> find(form.findViewById(R.id.message), "Name at least one recipient.") != null);
        ((EditText) form.findViewById(R.id.field1)).setText("bob");
        ((EditText) form.findViewById(R.id.field2)).setText("");
        form.findViewById(R.id.send).performClick();
        waitFor(() -> find(form.findViewById(R.id.message), "The subject is empty.") != null);
        ((EditText) form.findViewById(R.id.field2)).setText("Lunch");
        ((EditText) form.findViewById(R.id.field3)).setText("At noon?");
        form.findViewById(R.id.send).performClick();
        waitFor(form::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> list().getVisibility() == View.VISIBLE && row(0).title.equals("Lunch"));

        // Position 1 is the first row after the header, which is now the new conversation.
        shadowOf(list()).performItemClick(1);
        assertEquals("Lunch", app.forumState.conversation.title);
        assertEquals("Lunch", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void failureShowsTheServersMessageAndSignedOutNewOpensSignIn() {
        activity = start(ForumConversationActivity.class, intent(ForumConversationActivity.class));
        // While signed out, the server's refusal is shown as a toast and the list gives way to the
        // empty view.
        waitFor(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // While signed out, the menu item opens the sign-in screen from the application context
        // instead of the form.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.empty).isShown());
    }

    @Test
    public void aFailedLaterPageKeepsItsRowsAndATapOnTheFooterOpensNothing() throws Exception {
        signIn("alice");
        activity = start(ForumConversationActivity.class, intent(ForumConversationActivity.class));
        waitFor(() -> list().getVisibility() == View.VISIBLE);
        server.stop();
        scrollToEnd(list());
        waitFor(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(list().isShown());
        // The count of 22 is the header, the first 20 rows and the footer, unchanged after the
        // failed page.
        assertEquals(22, list().getAdapter().getCount());
        // The footer is the last child, and tapping it leaves no conversation selected.
        tap(list(), list().getChildAt(list().getChildCount() - 1));
        assertNull(app.forumState.conversation);
    }
}
