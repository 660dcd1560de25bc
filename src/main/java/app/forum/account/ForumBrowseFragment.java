/*
 * onCreateView reads the arguments, wires the list and starts LoadForumsTask. The task fetches on
 * a worker thread, and its onPostExecute filters the module's whole forum tree down to the
 * children of forumId and binds them. Taps go to openForum, which builds the next fragment and
 * swaps it in through the parent's child fragment manager. The tree lives on the shared Forum
 * object, so every instance for the module reuses a single load.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.world.news.alap.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AppEnums.ForumDisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.Subforum;
import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * The subforums of "ForumId" (the root forums without it) of module "ModuleId". A tap opens a
 * forum with children (or a sub-only one) as another such list in forum_browse_root_frame, and any
 * other forum's topic list in forum_topic_root_frame, both of the parent fragment and on its back
 * stack. Before the forum's info is first loaded, the stored sign-in is restored when no session
 * exists, and the signed-in user loaded.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;
    private Forum forum;
    private ListView listView;
    private TextView emptyView;
    /**
     * Backs both the adapter and the click lookups, so list positions match. It is refilled in
     * onPostExecute before a new adapter is set.
     */
    private final List<Subforum> subforums = new ArrayList<Subforum>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Without ForumId the root forums show, since root forums carry the parent id "-1".
        forumId = getArguments().getString("ForumId", "-1");
        // The Forum the manager keeps for this module; its forumInfo decides whether the task
        // fetches anything.
        forum = appContext.forumManager.getForum(moduleId);
        View view = inflater.inflate(R.layout.forum_browse, container, false);
        view.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the same list the adapter shows.
                openForum(subforums.get(position));
            }
        });
        // Runs on every view creation; once forumInfo is loaded, the task does no network work and
        // only rebuilds the rows.
        new LoadForumsTask().execute();
        return view;
    }

    private void openForum(Subforum sub) {
        // A sub-only forum always opens as another list, even when none of its children are
        // loaded.
        boolean hasChild = sub.subOnly;
        // Scans the whole tree for any forum that names this one as its parent; |= keeps the
        // answer once it is true.
        for (Subforum child : forum.subforums) {
            hasChild |= sub.id.equals(child.parentId);
        }
        Bundle args = new Bundle();
        Fragment fragment;
        // The two fragments read different argument keys: ForumId and ModuleId for a list, and the
        // ARG_ keys plus Browse mode for a topic list.
        if (hasChild) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", sub.id);
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", sub.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
        }
        fragment.setArguments(args);
        // The same tag names both the fragment and its back-stack entry.
        String tag = hasChild ? "ForumBrowseFragment" : "ForumTopicFragment";
        // Uses the parent's child manager, so this fragment must sit inside a parent fragment that
        // holds both frames. commitAllowingStateLoss doesn't throw once state is saved, but the
        // change may then be lost on restore.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(hasChild ? R.id.forum_browse_root_frame : R.id.forum_topic_root_frame, fragment, tag)
                .addToBackStack(tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
    }

    /**
     * Returns whether loading succeeded; any exception, including a failed sign-in, is logged and
     * reported as false.
     */
    private class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Only the first load for a module does network work; later instances reuse the
                // tree.
                if (forum.forumInfo == null) {
                    // signIn takes no module id, so it relies on the getForum call in onCreateView
                    // having selected this forum. Its returned outcome isn't checked, so a refused
                    // login still goes on to load the user and the tree.
                    if (!appContext.forumManager.hasSession()) {
                        appContext.forumManager.signIn(appContext.preferences.getForumUsername(forum), appContext.preferences.getForumPassword(forum));
                        appContext.forumManager.loadCurrentUser(moduleId);
                    }
                    appContext.forumManager.loadForumInfo(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the worker ran, and getActivity and
            // getView would then fail.
            if (!isAdded()) {
                return;
            }
            // Runs even when loading failed, showing whatever tree the Forum already holds,
            // possibly none.
            subforums.clear();
            for (Subforum sub : forum.subforums) {
                // Example: with ForumId "5", only forums whose parent_id was "5" are shown; root
                // forums match the default "-1".
                if (sub.parentId.equals(forumId)) {
                    subforums.add(sub);
                }
            }
            final int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
            // A new adapter over the same subforums list each time; R.id.title in the row layout
            // receives the text.
            listView.setAdapter(new ArrayAdapter<Subforum>(getActivity(), layout, R.id.title, subforums) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // ArrayAdapter would write Subforum.toString() into R.id.title, so the forum's
                    // name is set over it.
                    View row = super.getView(position, convertView, parent);
                    ((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
                    return row;
                }
            });
            // The text shows only when the list is empty: a failed load reads as an error, and a
            // successful load with no children as no forums.
            emptyView.setText(result ? R.string.no_forums : R.string.standard_error_message);
            emptyView.setVisibility(subforums.isEmpty() ? View.VISIBLE : View.GONE);
            // The progress view is hidden in both outcomes.
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }
}
