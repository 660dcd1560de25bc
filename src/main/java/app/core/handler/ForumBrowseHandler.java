/*
 * Lets MainActivity hand a Back press to a container fragment, which pops one entry of its child
 * back stack and returns true only when it did.
 */
package app.core.handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Registered with MainActivity by a container fragment, so that Back first pops the container's
 * own child back stack.
 */
public class ForumBrowseHandler {
    private final MainActivity activity;
    private final Fragment container;

    public ForumBrowseHandler(MainActivity activity, Fragment container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Pops one step of the container's stack; false when the container is gone or its stack empty.
     */
    public boolean onBackPressed() {
        // A container that is no longer added, or that belongs to another activity instance such
        // as one recreated after a configuration change, is left alone.
        if (!container.isAdded() || container.getActivity() != activity) {
            return false;
        }
        FragmentManager manager = container.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        // popBackStack is asynchronous, so the pop happens on a later pass of the main loop,
        // although true is returned at once.
        manager.popBackStack();
        return true;
    }
}
