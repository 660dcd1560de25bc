/*
 * Drives MainActivity's Account tab under Robolectric against the test server for module 1. It
 * checks the cards' row texts before and after sign-in, sign-out through its confirm dialog,
 * refused sign-ins, rows switched off by the forum's config, a sign-in restored from stored
 * credentials, search, and menu icon colors. openAccountTab and signInForm carry the shared steps.
 * Results and started screens are read and delivered by hand through the Robolectric shadows.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.google.android.material.tabs.TabLayout;
import com.world.news.alap.pro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.core.data.forum.Forum;

public class ForumAccountFragmentTest extends ForumTestCase {
    /**
     * Tab 5 is Account (TOPIC_TABS.length + 1 in MainActivity); the helper returns once the
     * account card is on screen.
     */
    private MainActivity openAccountTab() {
        MainActivity activity = start(MainActivity.class, intent(MainActivity.class));
        // The first screen restores a stored sign-in; the tab's menu is built from what it holds.
        Forum forum = app.forumManager.getForum(1);
        // The condition holds both when nothing is stored and once a stored sign-in has taken, so
        // the helper serves both cases.
        waitFor(() -> app.preferences.getForumUsername(forum) == null || forum.isSignedIn());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(5).select();
        waitFor(() -> activity.findViewById(R.id.card_account) != null && activity.findViewById(R.id.card_account).isShown());
        return activity;
    }

    private static List<String> card(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    private ForumSignInActivity signInForm(MainActivity activity, String username, String password) {
        click(activity.findViewById(R.id.card_account), "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 3 is the request code MainActivity reloads on; the form is then started by hand from the
        // recorded intent.
        assertEquals(3, started.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        ForumSignInActivity form = start(ForumSignInActivity.class, started.intent);
        ((EditText) form.findViewById(R.id.field1)).setText(username);
        ((EditText) form.findViewById(R.id.field2)).setText(password);
        form.findViewById(R.id.send).performClick();
        return form;
    }

    @Test
    public void signInShowsAccountRowsAndSignOutClearsThem() {
        MainActivity activity = openAccountTab();
        // Signed out, the account card offers Sign in and Sign up, and the forum card lists all
        // three forum rows.
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
        assertEquals(List.of("Forum", "People", "Statistics"), card(activity, R.id.card_forum));

        ForumSignInActivity form = signInForm(activity, "alice", "secret");
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not deliver the form's result on its own; this hands RESULT_OK to
        // MainActivity, whose request 3 handling rebuilds the Account tab.
        shadowOf(activity).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> card(activity, R.id.card_account).contains("alice"));
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out"), card(activity, R.id.card_account));
        Forum forum = app.forumManager.getForum(1);
        assertEquals("alice", app.preferences.getForumUsername(forum));
        assertEquals("secret", app.preferences.getForumPassword(forum));

        click(activity.findViewById(R.id.card_account), "Profile");
        // The profile screen was started through the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));

        click(activity.findViewById(R.id.card_account), "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative keeps the sign-in; only the positive button below signs out and clears the
        // stored username and password.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(forum.isSignedIn());
        click(activity.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> card(activity, R.id.card_account).contains("Sign in") && !app.forumManager.hasSession());
        assertFalse(forum.isSignedIn());
        assertNull(app.preferences.getForumUsername(forum));
        assertNull(app.preferences.getForumPassword(forum));
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheServersMessage() {
        MainActivity activity = openAccountTab();
        ForumSignInActivity form = signInForm(activity, "alice", "wrong");
        waitFor(() -> find(form.findViewById(R.id.message), "Incorrect username or password.") != null);
        assertFalse(form.isFinishing());
        // A second send with the same wrong password, then one with the password field emptied;
        // neither opens a session.
        form.findViewById(R.id.send).performClick();
        ((EditText) form.findViewById(R.id.field2)).setText("");
        form.findViewById(R.id.send).performClick();
        // An empty password gets the same server message, because the form does no checks of its
        // own.
        waitFor(() -> find(form.findViewById(R.id.message), "Incorrect username or password.") != null);
        assertFalse(app.forumManager.hasSession());
        assertFalse(app.forumManager.getForum(1).isSignedIn());
    }

    @Test
    public void rowsFollowTheForumsConfig() {
        // Turning these flags off in the server's config removes the Sign up, People, Statistics
        // and Messages rows.
        server.config.put("sign_up", false);
        server.config.put("people", false);
        server.config.put("statistics", false);
        server.config.put("messaging", false);
        MainActivity activity = openAccountTab();
        assertEquals(List.of("Account", "Sign in"), card(activity, R.id.card_account));
        assertEquals(List.of("Forum"), card(activity, R.id.card_forum));
        Forum forum = app.forumManager.getForum(1);
        app.preferences.setForumUsername(forum, "bob");
        app.preferences.setForumPassword(forum, "secret");
        // reloadForum true drops the cached config and board info, and the rebuilt Account tab
        // then shows bob with the same restricted rows.
        activity.reloadModule(true, true, 1);
        waitFor(() -> card(activity, R.id.card_account).contains("bob"));
        assertEquals(List.of("bob", "Conversations", "Profile", "Sign out"), card(activity, R.id.card_account));
    }

    @Test
    public void storedCredentialsRestoreTheSessionAndSearchOpensResults() {
        Forum forum = app.forumManager.getForum(1);
        app.preferences.setForumUsername(forum, "carol");
        app.preferences.setForumPassword(forum, "secret");
        MainActivity activity = openAccountTab();
        waitFor(() -> card(activity, R.id.card_account).contains("carol"));
        assertTrue(app.forumManager.hasSession());

        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(fragment.searchMenuItem.isVisible());
        // Submitting a query from the account fragment starts ForumSearchActivity with the query
        // and module 1.
        fragment.onQueryTextSubmit("bike");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("bike", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(1L, search.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void menuIconsAreWhiteOnTheBlueBar() {
        storeSignIn("carol");
        MainActivity activity = openAccountTab();
        waitFor(() -> card(activity, R.id.card_account).contains("carol"));
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(Color.WHITE, iconColor(fragment.searchMenuItem));
        // Each forum screen is started fresh from its own intent and its options menu is checked
        // for white icons.
        Menu conversations = shadowOf(start(ForumConversationActivity.class, intent(ForumConversationActivity.class))).getOptionsMenu();
        assertEquals(Color.WHITE, iconColor(conversations.findItem(R.id.menu_new_conversation)));
        Menu statistics = shadowOf(start(ForumStatisticsActivity.class, intent(ForumStatisticsActivity.class))).getOptionsMenu();
        assertEquals(Color.WHITE, iconColor(statistics.findItem(R.id.menu_refresh)));
    }
}
