/*
 * Hosts the forum browse screen in a child fragment slot and hands a browse handler to the main
 * activity each time it resumes. onCreateView reads the module id from the arguments before
 * onActivityCreated posts the child creation, so the child is built with that id. The child is
 * looked up by tag first, so a recreated container reuses the existing child instead of adding a
 * second one.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.world.news.alap.pro.R;

import app.core.handler.ForumBrowseHandler;
import app.core.util.ErrorLogger;

public class ForumBrowseContainerFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posting with zero delay runs the child transaction on a later turn of the main loop,
            // after this lifecycle callback has returned; the isAdded check then skips it if the
            // fragment was detached in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    Fragment browseFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (browseFragment == null) {
                        browseFragment = new ForumBrowseFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        browseFragment.setArguments(bundle);
                        // The retained child survives configuration changes in the child manager,
                        // which is why the tag lookup above can find it again.
                        browseFragment.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }

            }, 0);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = this.getArguments().getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);
            MainActivity activity = (MainActivity) this.getActivity();
            // A new handler is built on every resume, so the activity refers to this instance
            // after any recreation; a host that is not a MainActivity throws ClassCastException,
            // which the catch logs.
            ForumBrowseHandler browseHandler = new ForumBrowseHandler(activity, this);
            activity.setBrowseFragment(browseHandler);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
