/*
 * Builds the app's start screen from six fixed tabs: Forums, four topic lists and Account. Each
 * selection replaces main_content with a fresh fragment built in showTab. Apart from the tab
 * listener, only reloadModule reaches showTab, either rebuilding the current tab or switching to
 * the first. Topic tabs host their list in TopicContainerFragment, whose onResume registers a
 * ForumBrowseHandler through setBrowseFragment so that Back can be consumed there. Sign-in and
 * sign-up results arrive in onActivityResult and rebuild the shown tab.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.world.news.alap.pro.R;

import app.core.common.AppEnums.ForumDisplayMode;
import app.core.data.forum.Forum;
import app.core.handler.ForumBrowseHandler;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseContainerFragment;
import app.forum.account.ForumTopicFragment;

/**
 * The app's first screen: a toolbar and a tab bar over the forum module's sections (Forums, the
 * topic lists, Account). Back first pops the shown container's own stack.
 */
public class MainActivity extends ForumActivity {
    /**
     * Tab positions 1 to 4 map to TOPIC_TABS[position - 1]; position 0 (Forums) and
     * TOPIC_TABS.length + 1 = 5 (Account) fall outside it.
     */
    private static final ForumDisplayMode[] TOPIC_TABS = {ForumDisplayMode.Subscribed, ForumDisplayMode.Unread,
            ForumDisplayMode.Timeline, ForumDisplayMode.Participated};
    private Toolbar toolbar;
    private TabLayout tabs;
    private ForumBrowseHandler browseHandler;
    /**
     * Flips as soon as an animation starts, not when it ends.
     */
    private boolean toolbarVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than through ForumActivity.setContent: this screen takes its module id
        // from resources, not from an intent extra, and shows no Up button.
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getResources().getInteger(R.integer.forum_module_id);
        setContentView(R.layout.main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(appContext.moduleManager.getModule(moduleId).name);
        tabs = (TabLayout) findViewById(R.id.tabs);
        appContext.barController.bar = tabs;
        for (int title : new int[] {R.string.forums, R.string.subscribed, R.string.unread, R.string.latest,
                R.string.participated, R.string.account}) {
            // Added unselected and before any listener exists, so the first selection comes only
            // from the explicit select() below.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Runs after the listener is attached, so onTabSelected fires and builds the first
        // fragment through showTab(0).
        tabs.getTabAt(0).select();
    }

    /**
     * Always builds a new fragment, so the previous tab's fragment and its state are dropped on
     * every switch.
     */
    private void showTab(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseContainerFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position == TOPIC_TABS.length + 1) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new TopicContainerFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TOPIC_TABS[position - 1]);
            // User name and id are added only when signed in; signed-out topic lists get no user
            // arguments.
            Forum forum = appContext.forumManager.getForum(moduleId);
            if (forum.isSignedIn()) {
                args.putString("ARG_USER_NAME", forum.user.userName);
                args.putString("ARG_USER_ID", forum.user.userId);
            }
        }
        fragment.setArguments(args);
        // commitAllowingStateLoss does not throw if the activity's state was already saved, as can
        // happen when this runs from onActivityResult; such a replacement can be lost if the
        // activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
    }

    /**
     * Builds the module's shown section anew, on the same tab or on the first; reloadForum also
     * drops the forum's config and board info so that they are fetched again.
     */
    public void reloadModule(boolean keepSelectedTab, boolean reloadForum, long moduleId) {
        if (reloadForum) {
            Forum forum = appContext.forumManager.getForum(moduleId);
            forum.config = null;
            forum.forumInfo = null;
        }
        // Example: on tab 3 with keepSelectedTab false, tab 0 is selected and its listener builds
        // it. When tab 0 is already shown, select() would only fire onTabReselected, which does
        // nothing, so the tab is rebuilt directly.
        if (keepSelectedTab || tabs.getSelectedTabPosition() == 0) {
            showTab(tabs.getSelectedTabPosition());
        } else {
            tabs.getTabAt(0).select();
        }
    }

    public void setBrowseFragment(ForumBrowseHandler handler) {
        browseHandler = handler;
    }

    @Override
    public void onBackPressed() {
        // Only when no handler is registered, or the handler declines Back, does the activity
        // handle it.
        if (browseHandler == null || !browseHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Sign-in (3) and sign-up (7) reload the module with the new account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            reloadModule(true, false, moduleId);
        }
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Moves the toolbar up by its bottom coordinate so that it ends fully above the screen;
        // e.g. top 0, bottom 56 px gives -56.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        toolbar.animate().translationY(0).setListener(listener);
    }

    /**
     * Holds one tab's topic list (ForumTopicFragment with this fragment's arguments) in
     * forum_browse_root_frame; forums opened from it go on this fragment's own back stack.
     */
    public static class TopicContainerFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_browse_root, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // On recreation the child fragment manager restores the ForumTopicFragment itself, so
            // adding another would stack a duplicate.
            if (savedInstanceState == null) {
                Fragment fragment = new ForumTopicFragment();
                fragment.setArguments(getArguments());
                getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment).commit();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            MainActivity activity = (MainActivity) getActivity();
            // Registered on every resume, so Back goes to the container now showing; the cast
            // requires this fragment to live in MainActivity.
            activity.setBrowseFragment(new ForumBrowseHandler(activity, this));
        }
    }
}
