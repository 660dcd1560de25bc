/*
 * Gives each forum screen the same set-up. Subclasses call setContent from onCreate, which fills
 * appContext and moduleId from the intent before anything uses them. They then call showFragment
 * to place a fragment in fragment_container with the module id added to its arguments. Topic picks
 * from a ForumTopicFragment arrive in onForumSelected.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.world.news.alap.pro.R;

import app.core.data.forum.ForumListItem;
import app.core.service.ForumService;
import app.forum.account.ForumTopicFragment;

/**
 * The forum screens' base: the toolbar with Up, the module id from ARG_MODULE_ID, a fragment in
 * fragment_container, and a selected topic opened as its web page.
 */
public class ForumActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
    protected ApplicationContext appContext;
    protected long moduleId;

    protected void setContent(int layoutId) {
        appContext = (ApplicationContext) getApplicationContext();
        // Defaults to 0 when the intent has no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(layoutId);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void showFragment(Fragment fragment, Bundle args) {
        // Overwrites any module id already in args with this screen's own.
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // Reads the item picked last from shared state, which must be set before this callback.
        // The title and announcement flag come from that item, the ids from the arguments.
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ForumService.getTopicUrl(appContext.forumManager.getForum(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes, returning to whichever screen started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
