/*
 * Shared base for the forum screen tests, run under Robolectric. Before each test it starts a
 * ForumServer on a free port, unless the forum.url system property names one, and writes the URL
 * into the app's forum_url preference. After each test it stops the server it started. The helpers
 * start activities, sign a member in, and run the main looper until a condition holds. They also
 * find, read, click, scroll and tap views.
 */
package app.forum.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;

import app.core.data.forum.Forum;
import forum.server.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the forum stand-in server on a free port (or uses -Dforum.url), points the app's forum URL
 * setting at it, and starts screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
    /**
     * This is null when forum.url is set, since no server is started then; stopServer checks for
     * that.
     */
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        String url = System.getProperty("forum.url");
        if (url == null) {
            // Port 0 lets the server pick a free port, which is read back through getPort.
            server = ForumServer.start(0);
            url = "http://localhost:" + server.getPort() + "/";
        }
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // commit writes the setting at once, so it is in place before any screen is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", url).commit();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create and resume, so its views
        // exist when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent intent(Class<?> type) {
        // Every screen is started with module id 1.
        return new Intent(app, type).putExtra("ARG_MODULE_ID", 1L);
    }

    /** Stores the member's sign-in (password "secret") as the sign-in form does. */
    protected void storeSignIn(String username) {
        Forum forum = app.forumManager.getForum(1);
        app.preferences.setForumUsername(forum, username);
        app.preferences.setForumPassword(forum, "secret");
    }

    /** Signs the app in as the member the way a restored session does. */
    protected void signIn(String username) throws Exception {
        storeSignIn(username);
        // The credentials are stored first. Then the manager signs in against the server and loads
        // the current user of forum 1; either call may throw.
        app.forumManager.signIn(username, "secret");
        app.forumManager.loadCurrentUser(1);
    }

    /** Runs the main thread's work until the condition holds; background tasks are real threads. */
    protected void waitFor(BooleanSupplier condition) {
        // The loop runs at most 500 rounds of 10 ms, about five seconds. Each round runs queued
        // main-thread work so that results posted by background threads get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        // One last idle and check means a condition met during the final round still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the shown text's nearest clickable view. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        // Climbs from the matching text to its nearest clickable ancestor. The text must be shown
        // and must have such an ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected static View find(View view, String text) {
        // Searches depth-first, parent before children, and returns the first shown TextView whose
        // text matches exactly, or null.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The non-empty texts of the shown TextViews below the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Empty or hidden TextViews add nothing.
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Scrolls the list the way a finger does until its last row, footer included, is in view. */
    protected static void scrollToEnd(ListView list) {
        // Takes at most 100 steps of 400 pixels. getCount includes headers and footers, so the
        // footer counts as the last row.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(400);
        }
    }

    /** Taps the middle of the list's row view the way a finger does, and lets the list take the tap. */
    protected static void tap(ListView list, View row) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the list's own space: the row's horizontal middle, and its top
        // plus half its height.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock a second lets the list's delayed tap and click handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The colour the item's icon is tinted with. */
    protected static int iconColor(MenuItem item) {
        Object state = ReflectionHelpers.getField(item.getIcon(), "mBitmapState");
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }
}
