/*
 * Shows a paged list of conversations for one forum module and passes the chosen one to the host
 * activity. LoadConversationsTask fetches page + 1 from forumManager in the background;
 * onPostExecute advances page, appends to the shared ConversationAdapter and drops the footer once
 * a short page arrives. Scrolling to the last row starts a new task only after the previous one
 * has finished, and refresh or a result from the new-conversation screen clears the adapter,
 * resets page to -1 and loads again. The host must implement OnConversationSelectedListener, and
 * onCreate must set appContext before onActivityCreated and the task use it.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.world.news.alap.pro.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.Forum;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.service.ForumService;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * Set from the host activity in onAttach; openConversation reports each tapped row through it.
     */
    OnConversationSelectedListener listener;
    private ApplicationContext appContext;
    private Forum forum;
    private ListView listView;
    private ConversationAdapter adapter;
    private View footerView;
    private TextView emptyView;
    /**
     * Index of the last page loaded successfully; -1 means none yet, so the first request asks for
     * page 0.
     */
    private int page = -1;
    /**
     * Used both as the request size and as the end test: 20, 20 and then 7 rows load pages 0, 1
     * and 2, and the third, short page sets hasMore to false.
     */
    private int pageSize = 20;
    /**
     * Cleared by a short page and set again by refresh; while false, scrolling starts no load and
     * no footer is added.
     */
    private boolean hasMore = true;
    /**
     * Checked by the scroll listener before paging and reset to false after each successful load.
     */
    private boolean loading = false;
    private long moduleId;
    /**
     * The single load task; its status gates every new load, and null means no load has started,
     * which onActivityCreated uses to tell a first start from a recreated view.
     */
    private LoadConversationsTask loadTask;

    /**
     * The host activity implements this; it receives only the module id and the conversation id,
     * while the full Conversation goes into shared forum state.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Resolves the theme's actionBarSize attribute in pixels; -1 comes back when it does not
     * resolve to a dimension. The TypedArray is recycled only after the value has been read.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSize = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSize);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Returns quietly when the view is already gone, for example when a load finishes after the
     * view was destroyed. The bar fades out first, and the listener sets it to GONE only when the
     * fade ends, so it stays visible during the animation.
     */
    private void hideLoadingIndicator() {
        try {
            if (this.getView() == null) {
                return;
            }
            ProgressBar pbar = (ProgressBar) this.getView().findViewById(R.id.progress);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animation.setAnimationListener(new HideProgressListener(pbar));
            pbar.startAnimation(animation);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Holds the progress bar so the end-of-animation callback can hide it.
     */
    private class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar pbar) {
            this.progressBar = pbar;
        }

        public void onAnimationEnd(Animation animation) {
            // Clean up after the fade animation is completed
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
            // Ignored
        }

        public void onAnimationStart(Animation animation) {
            // Ignored
        }

    }

    /**
     * Each instance fetches the page after the current one; onPreExecute hides the empty text and
     * shows the progress bar before the fetch starts.
     */
    private class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.TaskResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showLoadingIndicator();
        }

        @Override
        public ForumService.TaskResult<ConversationPage> doInBackground(Void... params) {
            try {
                // page changes only in onPostExecute, so page + 1 is the next page not yet loaded:
                // -1 requests 0, and after page 0 has loaded it requests 1.
                return appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                // Exceptions are logged and turned into a null result, which onPostExecute treats
                // as a failure.
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumService.TaskResult<ConversationPage> result) {
            // After detach there is no activity, so getString, Toast and the views would fail.
            if (!isAdded()) {
                return;
            }
            // On failure, page is left unchanged, so the next load asks for the same page again.
            // Rows already loaded stay visible, and the empty view shows only when there are none.
            // The toast shows the server message if there is one, otherwise the standard error
            // text.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String error = "";
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                } else {
                    error = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            } else {
                // page advances only on success, so a failed page is requested again next time.
                page++;
                // The first successful page becomes the adapter's backing list, and the card
                // layout follows the theme. getView reads the conversations field, which is the
                // same list object that ArrayAdapter appends to and clears, so positions stay in
                // step.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme())
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    else
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // If the view was recreated while this task ran, the new ListView has no
                    // adapter yet, so it is attached here.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }
                // Fewer rows than requested marks the last page; a page of exactly pageSize rows
                // leaves hasMore true, and the end is found one request later.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                if (!hasMore) {
                    // Removing the footer hides the loading row; together with hasMore being false
                    // it also stops scroll-triggered loads.
                    listView.removeFooterView(footerView);
                }
                // Show the list view or the no data view
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // After the first page, for example on refresh, the list jumps to the first row
                // below the spacer header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                hideLoadingIndicator();
            }
            hideLoadingIndicator();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

    }

    private class ConversationAdapter extends ArrayAdapter<Conversation> {
        private List<Conversation> conversations;
        private ApplicationContext appContext;
        private LayoutInflater inflater;
        private int itemLayoutId;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int itemLayoutId) {
            super(context, textViewResourceId, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.itemLayoutId = itemLayoutId;
            inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows are recycled: a reused convertView carries its ConversationViewHolder in its tag,
         * so the child views are looked up only once per inflated row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ConversationViewHolder viewHolder = null;

            try {
                if (convertView == null) {
                    view = inflater.inflate(itemLayoutId, null, false);
                    viewHolder = new ConversationViewHolder();
                    viewHolder.authorView = (TextView) view.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = (TextView) view.findViewById(R.id.conversationtime);
                    viewHolder.titleView = (TextView) view.findViewById(R.id.conversationtitle);
                    viewHolder.contentView = (TextView) view.findViewById(R.id.shortcontent);
                    viewHolder.avatarView = (SimpleDraweeView) view.findViewById(R.id.usericon);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ConversationViewHolder) view.getTag();
                }

                Conversation conversation = conversations.get(position);

                HashMap<String, Object> userInfoMap;
                String iconUrl = null;
                String userName = null;
                // userInfo maps the author key to a map that may hold icon_url and a username
                // given as bytes; without a username the raw author string is shown.
                if (conversation.userInfo != null) {
                    if (conversation.userInfo.containsKey(conversation.author)) {
                        userInfoMap = (HashMap<String, Object>) conversation.userInfo.get(conversation.author);
                        if (userInfoMap.containsKey("icon_url"))
                            iconUrl = (String) userInfoMap.get("icon_url");

                        if (userInfoMap.containsKey("username"))
                            userName = new String((byte[]) userInfoMap.get("username"));
                    }
                    if (iconUrl != null && iconUrl.length() > 0) {
                        Uri uri = Uri.parse(iconUrl);
                        // Passing the old controller lets Fresco reuse the recycled row's
                        // controller instead of building one from scratch.
                        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(viewHolder.avatarView.getController()).build();
                        viewHolder.avatarView.setController(controller);
                    } else {
                        // Without an icon URL the theme's default avatar is shown, which also
                        // replaces an image left over from a recycled row.
                        if (appContext.themeManager.isDarkTheme())
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                    if (userName == null)
                        userName = conversation.author;

                    viewHolder.authorView.setText(userName);
                } else
                    viewHolder.authorView.setText(conversation.author);

                Date date = conversation.date;
                if (date != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    // Dates from today show relative time; older dates show a formatted date, both
                    // in the device time zone.
                    if (DateUtils.isSameDay(date, new Date())) {
                        String sTime = DateUtils.getRelativeTime(appContext, date, TimeZone.getDefault());
                        viewHolder.timeView.setText(sTime);
                    } else {
                        String sTime = DateUtils.formatDate(appContext, date, TimeZone.getDefault());
                        viewHolder.timeView.setText(sTime);
                    }
                } else {
                    // A missing date clears any text left over from a recycled row.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                // Colors are set on every bind from the current theme, so recycled rows follow a
                // theme change.
                if (appContext.themeManager.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or null title hides the title view, and a later bind with a title shows
                // it again.
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(conversation.title);
                } else {
                    viewHolder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return view;
        }
    }

    private class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView contentView;
        public TextView timeView;
        public SimpleDraweeView avatarView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root inflated in onCreateView; every view lookup below depends on it.
        View rootView = this.getView();
        try {
            ActionBar supportActionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionbar.setDisplayHomeAsUpEnabled(true);
            supportActionbar.setHomeButtonEnabled(true);

            // The id arrives under ARG_MODULE_ID and selects both the forum used for the sign-in
            // check and the conversations that are loaded.
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            forum = appContext.forumManager.getForum(moduleId);

            // Initialize the views
            emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            //header view will keep item list from touching the top navbar
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            // Because this header sits at list position 0, adapter positions are one less than
            // list positions, and openConversation relies on that offset.
            listView.addHeaderView(headerView);

            // Set the listener for clicking on items in the list view
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }

            });

            //adding scroll listener for paging
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    if (hasMore) {
                        // Fires when the last visible position is the last one, counting the
                        // header and footer: header + 20 rows + footer = 22, so with 15 as the
                        // first visible position and 7 visible rows, 15 + 7 = 22 starts a load.
                        if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                            // Requiring a finished task prevents overlapping page loads; the
                            // initial load below always creates loadTask, so it is not null here.
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadTask = new LoadConversationsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

            });

            // The footer is only added while more pages are expected, so a recreated view after
            // the last page shows none. It isn't selectable, so a tap on it opens nothing.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Load the conversations if this is the first time,
            // otherwise restore the list of conversations
            if (loadTask == null) {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            } else if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (adapter != null) {
                    if (adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No adapter after a finished task means every load so far has failed, so the
                    // empty text is shown.
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8 is the request code used when the new-conversation screen is started from the options
        // menu.
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // -1 makes the next request fetch page 0 again, and paging starts over.
            page = -1;
            hasMore = true;
            // The footer is added again only if an earlier short page removed it.
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        super.onAttach(activity);
        try {
            // A host that does not implement the callback fails here, at attach time, rather than
            // on the first tap.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    /**
     * Runs before onActivityCreated; the appContext it sets is read by the view setup and by every
     * load task.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        this.setHasOptionsMenu(true);
        // Initialize the ApplicationContext
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add items to the action bar
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            // Assign icons to each menu item
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newMenuItem = menu.findItem(R.id.menu_new_conversation);

            // On a white action bar the icons are tinted grey; on any other color they are tinted
            // white.
            if (ColorUtils.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {

                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                newMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newMenuItem, R.color.grey600);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                newMenuItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newMenuItem, R.color.white);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Refresh stays enabled; a tap while a load is running is ignored in
        // onOptionsItemSelected.
        refreshMenuItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh runs only when no load is in progress, and then repeats the same reset
                // as onActivityResult.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // Signed-out users are sent to the sign-in screen, which reports no result here;
                // signed-in users open the new-conversation screen with request code 8, which
                // onActivityResult matches to reload the list.
                if (!this.forum.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            default:
                break;
        }
        // The item is handled above, but the superclass result is returned either way.
        return super.onOptionsItemSelected(item);
    }

    private void openConversation(int position) {
        Conversation conversation = adapter.getItem(position - 1); // position 0 is the header view
        // The full Conversation is stored in shared forum state for the next screen, and the
        // listener receives only its ids.
        appContext.forumState.conversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Unlike hideLoadingIndicator, this does not check for a missing view; any exception is only
     * logged.
     */
    private void showLoadingIndicator() {
        try {
            ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
