/*
 * Drives the account screens against the ForumServer set up by ForumTestCase. One test follows the
 * sign-up form from the main screen's account card: it checks the form's refusals, then that a
 * finished form, once its result reaches the main screen, shows the new member and stores the
 * typed password. The other test signs different members in and checks that the message and people
 * screens show that member's rows or the empty view.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.google.android.material.tabs.TabLayout;
import com.world.news.alap.pro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountScreensTest extends ForumTestCase {
    /**
     * Reads every row of the screen's R.id.list as a string. With no adapter set yet it returns an
     * empty list, so waitFor can poll it before loading ends.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /**
     * Fills the three form fields and taps send. An empty string leaves a field blank, which is
     * how the missing-email case is built.
     */
    private static void send(ForumSignUpActivity form, String username, String email, String password) {
        ((EditText) form.findViewById(R.id.field1)).setText(username);
        ((EditText) form.findViewById(R.id.field2)).setText(email);
        ((EditText) form.findViewById(R.id.field3)).setText(password);
        form.findViewById(R.id.send).performClick();
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        MainActivity activity = start(MainActivity.class, intent(MainActivity.class));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(5).select();
        waitFor(() -> activity.findViewById(R.id.card_account) != null && find(activity.findViewById(R.id.card_account), "Sign up") != null);
        click(activity.findViewById(R.id.card_account), "Sign up");
        // The account card starts the form for a result with request code 7, and the test builds
        // that form itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        ForumSignUpActivity form = start(ForumSignUpActivity.class, started.intent);
        send(form, "alice", "a@example.org", "pw");
        waitFor(() -> find(form.findViewById(R.id.message), "The username alice is taken.") != null);
        // A blank email trips the form's check that all three fields are filled.
        send(form, "dave", "", "pw");
        waitFor(() -> find(form.findViewById(R.id.message), "Enter a username, an email address and a password.") != null);
        send(form, "dave", "dave@example.org", "pw");
        waitFor(form::isFinishing);
        // Activities built separately are not linked, so the form's result code is passed back to
        // the main screen by hand to make it reload.
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> texts(activity.findViewById(R.id.card_account)).contains("dave"));
        assertEquals("pw", app.preferences.getForumPassword(app.forumManager.getForum(1)));
    }

    @Test
    public void messagesAndPeopleListTheServersData() throws Exception {
        // No one is signed in yet, so the people screen ends on its empty view.
        ForumPeopleActivity nobody = start(ForumPeopleActivity.class, intent(ForumPeopleActivity.class));
        waitFor(() -> nobody.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        signIn("alice");
        ForumMessageActivity messages = start(ForumMessageActivity.class, intent(ForumMessageActivity.class));
        waitFor(() -> rows(messages).size() == 2);
        // Each message row joins the title and the sender with a newline.
        assertEquals("Inbox message 1\nbob", rows(messages).get(0));
        ForumPeopleActivity people = start(ForumPeopleActivity.class, intent(ForumPeopleActivity.class));
        waitFor(() -> rows(people).equals(List.of("alice")));

        signIn("bob");
        // After switching members the same screen shows no rows, only the empty view.
        ForumMessageActivity none = start(ForumMessageActivity.class, intent(ForumMessageActivity.class));
        waitFor(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(rows(none).isEmpty());
    }
}
