/*
 * Shows a paged list of forum topics for one forum module, with pull-to-refresh. In subscribed
 * mode the list also holds subscribed subforums. The fragment arguments set displayMode, which
 * picks where the rows come from. onActivityCreated reads the arguments, builds the header spacer,
 * footer and listeners, and starts the first LoadTopicsTask. Each task fetches one page through
 * appContext.forumManager in the background, turns the results into ForumListItem rows and appends
 * them to TopicAdapter. Refresh, scroll paging and the new-topic result share page, hasMore,
 * loading and loadTask; the reloads among them reset page to -1 and start a fresh task. Tapping a
 * row opens another forum level or hands the topic to the host activity; long-pressing a topic
 * lets the user share it or toggle its subscription.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.world.news.alap.pro.R;

import app.core.common.AppEnums.ForumDisplayMode;
import app.core.common.AppEnums.ScreenType;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumListItem.ItemType;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.Subforum;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimenUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.TaskResult;
import app.core.helper.BackgroundTask;
import app.core.helper.BackgroundTask.TaskStatus;
import app.core.helper.ColorHelper;
import app.core.helper.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnForumSelectedListener, which onAttach checks. openForum
 * commits into getParentFragment()'s child fragment manager, so opening forum rows also needs a
 * parent fragment.
 */
public class ForumTopicFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Set in onCreate from the activity's application context. Every later lifecycle method and
	 * both tasks use it.
	 */
	public ApplicationContext appContext;
	public Module module;
	/**
	 * Looked up by moduleId in onActivityCreated. LoadTopicsTask fills in its config and info on
	 * first use, and TopicAdapter reads its sign-in and unread-support state for every row.
	 */
	public Forum forum;

	/**
	 * A spacer row, added only when the host is MainActivity or ForumSearchActivity, so the first
	 * real row starts below the bar area.
	 */
	public View headerView;
	public long moduleId;
	public String forumId;
	/**
	 * Chooses which forumManager call LoadTopicsTask makes. Only Browse mode shows the new-topic
	 * menu item and the floating button.
	 */
	public ForumDisplayMode displayMode;
	public String userName;
	public String userId;
	public String searchQuery;
	/**
	 * Number of header rows, 0 or 1. List positions from clicks, the context menu and
	 * getChildViewAt are larger than adapter positions by this amount.
	 */
	public int headerCount;
	public int scrollPosition = 0;
	/**
	 * Recomputed in onCreateOptionsMenu, so the default false holds until the options menu has
	 * been created.
	 */
	public boolean showFab = false;

	public ObservableListView listView;
	public TextView emptyView;
	public View footerView;
	public MainActivity mainActivity;
	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Bound to the thread that creates the fragment; onRefresh uses it to stop the swipe spinner
	 * after a delay.
	 */
	public final Handler handler = new Handler();

	public TopicAdapter adapter;
	/**
	 * The most recent load. Refresh and scroll paging start a new one only when this is null or
	 * FINISHED, so neither starts a second load while one is running.
	 */
	public LoadTopicsTask loadTask;

	/**
	 * Set in onAttach to the host activity; openTopicItem reports topic selections through it.
	 */
	public OnForumSelectedListener selectionListener;

	/**
	 * Assigned in onCreateOptionsMenu. The app bar search click in onResume and onQueryTextSubmit
	 * both use it.
	 */
	public MenuItem searchMenuItem = null;
	public SearchView searchView;
	public FloatingActionButton floatingButton;

	/**
	 * Stays true until a page returns fewer than pageSize topics, or until StartedBy or RepliedBy
	 * mode finishes its single fetch. While true, the loading footer stays in the list and scroll
	 * paging may ask for more.
	 */
	public boolean hasMore = true;
	/**
	 * Set when a load starts and cleared after a successful or generic-error result is shown.
	 * onScroll does not start a load while it is true.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page loaded; -1 means none, so the next request uses page + 1 = 0.
	 * Example: after two successful loads page is 1 and the next request uses start 2.
	 */
	public int page = -1;
	/**
	 * Topics asked for per request. A reply with fewer than this many is taken as the last page.
	 */
	public int pageSize = 20;

	/**
	 * Implemented by the host activity. It receives only ids; openTopicItem keeps the full row in
	 * appContext.forumState.selectedItem.
	 */
	public interface OnForumSelectedListener {
		/**
		 * Called when a topic item is selected
		 */
		public void onForumSelected(Long moduleId, String forumId, String topicId);

	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels. Used for the header spacer height
	 * and the swipe spinner offset.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int[] actionBarSize = new int[] { R.attr.actionBarSize };
		final TypedArray a = getActivity().obtainStyledAttributes(tv.data,
				actionBarSize);
		// The array has one slot, so index 0 is actionBarSize; -1 is returned when the theme does
		// not define it. The array is recycled because TypedArray instances are pooled.
		final int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();

		return actionBarHeight;
	}

	/**
	 * Maps a list position, headers included, to its on-screen child. Example: first visible
	 * position 10 and itemIndex 12 give child index 2. A row scrolled off screen has no child, so
	 * null is returned.
	 */
	public final View getChildViewAt(int itemIndex) {
		try {
			if (itemIndex >= listView.getFirstVisiblePosition()
					&& itemIndex <= listView.getLastVisiblePosition()) {
				final int childIndex = itemIndex
						- listView.getFirstVisiblePosition();
				return listView.getChildAt(childIndex);

			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return null;
	}

	/**
	 * Hides the bar with GONE when the fade ends. The bar then stops taking layout space instead
	 * of sitting invisible in place.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar bar;

		/**
		 * FadeOutListener constructor
		 * 
		 * @param bar
		 *            Progress Bar you are fading out
		 */
		public FadeOutListener(ProgressBar bar) {
			this.bar = bar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			bar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Fade out the progress bar
	 */
	public final void fadeOutProgress() {
		try {
			// Without a view there is nothing to fade, so a task that finishes after the view is
			// gone does not touch views.
			if (getView() != null) {
				ProgressBar bar = (ProgressBar) getView().findViewById(
						R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutListener(bar));
				bar.startAnimation(anim);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Opens forumId either as a topic list or as a subforum list. It returns early when
	 * forumManager has no such subforum. Both branches add their transaction to the back stack, so
	 * Back returns to this screen.
	 */
	public void openForum(Long moduleId, String forumId, String openedId) {
		try {
			Forum forum = appContext.forumManager.getForum(moduleId);
			Subforum sub = appContext.forumManager.getSubforum(moduleId, forumId);
			if (sub == null)
				return;
			// check if there is any child
			boolean hasChild = false;
			// A subforum counts as having children when subOnly is set or when any subforum of the
			// forum lists forumId as its parentId; the loop stops at the first match.
			if (!sub.subOnly) {
				for (Subforum child : forum.subforums) {
					if (child.parentId.equals(forumId)) {
						hasChild = true;
						break;
					}
				}
			} else
				hasChild = true;

			if (!hasChild || openedId == forumId) {// open topic list
				ForumTopicFragment fragment = new ForumTopicFragment();

				Bundle args = new Bundle();
				// These keys are the ones onActivityCreated reads, so the new fragment loads this
				// forum's topics in Browse mode.
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE",
						ForumDisplayMode.Browse);
				fragment.setArguments(args);

				// getParentFragment() is null when this fragment sits directly in an activity. The
				// call then throws, the catch only logs it, and nothing opens.
				FragmentTransaction transaction = this
						.getParentFragment().getChildFragmentManager()
						.beginTransaction();
				transaction.replace(
						R.id.forum_topic_root_frame, fragment,
						"ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// commitAllowingStateLoss does not throw after the activity has saved its state,
				// but the transaction can then be lost if the state is restored.
				transaction.commitAllowingStateLoss();
			}
			else// open subforum list
			{
				Fragment fragment = new ForumBrowseFragment();

				Bundle args = new Bundle();
				// ForumBrowseFragment reads different argument keys from this fragment's ARG_
				// keys.
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				fragment.setArguments(args);

				FragmentTransaction transaction = this
						.getParentFragment().getChildFragmentManager()
						.beginTransaction();
				transaction.replace(
						R.id.forum_browse_root_frame, fragment,
						"ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * position is an adapter position, with headerCount already subtracted by the caller. "-1" is
	 * passed as openedId.
	 */
	public final void openForumItem(int position) {
		try {
			ForumListItem listItem = adapter.getItem(position);
			openForum(moduleId, listItem.forumId, "-1");
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * Acts only on topic rows; missing items and forum rows return quietly. Takes an adapter
	 * position, like openForumItem.
	 */
	public final void openTopicItem(int position)
	{
		try {
			final ForumListItem listItem = adapter.getItem(position);
			if (listItem == null)
				return;
			if (listItem.type != ItemType.Topic)
				return;
			// The full row is stored in shared forum state before the listener is called, because
			// the listener receives only the module, forum and topic ids.
			appContext.forumState.selectedItem=listItem;
			selectionListener.onForumSelected(moduleId, listItem.forumId, listItem.topicId);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Requires searchView to be taken from the search menu item first, which onCreateOptionsMenu
	 * does. The searchable configuration comes from the host activity's component, and this
	 * fragment handles submit and close.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(this.getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Shares a topic as plain text through a chooser: the title is the subject, and the text is
	 * the title, a blank line, then the URL from ForumService.getTopicUrl. Forum rows and missing
	 * items are ignored. Errors are caught as well as exceptions, so a failed launch leaves the
	 * screen unchanged.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.type != ItemType.Topic) {
				return;
			}

			final String link = ForumService.getTopicUrl(forum, item.topicId, item.title,
					item.forumId, item.isAnnouncement);

			final Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_SUBJECT, item.title);
			share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
			share.setType("text/plain");
			startActivity(Intent.createChooser(share,
					getString(R.string.share)));
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} catch (Error e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * When there is no view, getView() is null; the exception that follows is only logged.
	 */
	public final void showProgressBar() {
		try {
			final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Toggles the server subscription of the topic at an adapter position. The row is read on the
	 * UI thread in onPreExecute. doInBackground flips the flag and sends the request.
	 * onPostExecute hides the progress bar and, on failure or a null result, undoes the flip and
	 * shows a toast.
	 */
	public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ActionResult> {

		public int position;
		public ForumListItem listItem;

		public ToggleSubscribeTask(int position) {
			super();
			this.position = position;

		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
			try {
				// Reading the row here, before the background work, ties the task to the item
				// shown when the menu was used.
				this.listItem = adapter.getItem(position);
				// Missing items and forum rows cancel the task, since only topics can be
				// subscribed.
				if (this.listItem == null)
					this.cancel(false);
				else if (this.listItem.type != ItemType.Topic)
					this.cancel(false);
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}

		@Override
		public ActionResult doInBackground(Void... params) {
			try {
				// Update Status
				if (this.listItem.isSubscribed) {
					// listItem is the same object the adapter holds, so the new flag is what the
					// row shows on its next redraw.
					this.listItem.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, listItem.topicId);
				} else {
					this.listItem.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, listItem.topicId);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
				// A null result is treated as a failure by onPostExecute.
				return null;
			}
		}

		@Override
		public void onPostExecute(ActionResult result) {
			// The fade runs on every outcome, pairing with showProgressBar in onPreExecute.
			fadeOutProgress();
			if (result == null || !result.success) {
				// The flag was flipped before the request; flip it and the row's icon back.
				this.listItem.isSubscribed = !this.listItem.isSubscribed;
				adapter.notifyDataSetChanged();
				// The server's message is preferred; without one, the generic error string is
				// shown.
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG)
							.show();
				} else
					Toast.makeText(getActivity(),
							getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Changes the subscribe icon of the visible row at once, before the request, then starts the
	 * task. Example: on a subscribed row the icon is hidden now; if the request fails,
	 * onPostExecute flips the flag back and notifyDataSetChanged redraws the icon from it.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item.isSubscribed) {
				// headerCount is added back to turn the adapter position into a list position. If
				// the row is off screen, getChildViewAt returns null, the call throws, the catch
				// logs it and no task starts.
				getChildViewAt(position + headerCount).findViewById(
						R.id.subscribe_icon).setVisibility(View.GONE);
			} else {
				getChildViewAt(position + headerCount).findViewById(
						R.id.subscribe_icon).setVisibility(View.VISIBLE);
			}
			new ToggleSubscribeTask(position).execute();
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} catch (Error e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Hands the query to ForumSearchActivity for this module instead of filtering this list, then
	 * collapses the search action view. Returning true tells SearchView the submit was handled, so
	 * it does not fire its own search.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Returning false leaves text changes to SearchView's default handling.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * One holder class serves both row kinds: forum rows fill only icon and title, and topic rows
	 * fill the rest. It is stored as the row view's tag so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public ImageView icon;
		public TextView title;
		
		public ImageView replyIcon, viewIcon, likeIcon, breaker, breaker2, breaker3;
		public TextView topicTitle, replyCount, viewCount, likeCount, topicAuthor,
				topicTime, shortContent;
		public ImageView subscribeIcon, stickyIcon, annIcon, closeIcon;
		public SimpleDraweeView userIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
		
	}

	/**
	 * Draws ForumListItem rows as forum cards or topic cards. getView inflates its own layouts:
	 * itemLayout for topics and a themed browse card for forums. The resource passed to the
	 * superclass is never used there.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumListItem> {

		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public int itemLayout;

		public TopicAdapter(Context context, int resource,
				List<ForumListItem> items, int itemLayout) {
			super(context, resource, items);
			// The inflater and theme lookups go through the application context taken from the
			// given context.
			this.appContext = (ApplicationContext) context
					.getApplicationContext();
			this.itemLayout = itemLayout;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * With two view types, ListView recycles forum cards and topic cards separately, so
		 * convertView always has the layout and holder of its own kind.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The ItemType ordinal is used as the view type, so it must be 0 or 1 to fit
			// getViewTypeCount. It reads through the fragment's adapter field, which holds this
			// adapter once onPostExecute has set it.
			return adapter.getItem(position).type.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both branches reuse convertView and its tagged holder when one is given, and
			// otherwise inflate a card and build a holder. Every item-dependent property is set in
			// both directions, because a recycled view keeps whatever the previous row set.
			final int type = getItemViewType(position);
			if (type == ItemType.Forum.ordinal()) {
				try {
					ViewHolder holder;
					ForumListItem listItem;
					if (convertView == null) {
						// The card layout is chosen by theme only at inflation; colours are chosen
						// again on every bind.
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_dark,
									null, false);
						} else {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_light,
									null, false);
						}
						holder = new ViewHolder();

						holder.icon = (ImageView) convertView
								.findViewById(R.id.icon);
						holder.title = (TextView) convertView
								.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					listItem = adapter.getItem(position);
					holder.title.setText(listItem.forumName);

					if (appContext.themeManager.isDarkTheme()) {
						// The footer colour is used only when the forum supports unread status,
						// the user is signed in and the item is not new. In every other case the
						// title colour is used, so without unread support all rows use the title
						// colour.
						if (forum.supportsUnreadStatus() && forum.isSignedIn() && !listItem.isNew) {
							holder.title.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_footer));
							holder.icon.setColorFilter(appContext
									.getResources().getColor(
											R.color.theme_dark_footer));
						} else {
							holder.title.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_title));
							holder.icon.setColorFilter(appContext
									.getResources().getColor(
											R.color.theme_dark_title));
						}

					} else {
						if (forum.supportsUnreadStatus() && forum.isSignedIn() && !listItem.isNew) {
							holder.title.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_footer));
							holder.icon.setColorFilter(appContext
									.getResources().getColor(
											R.color.theme_light_footer));
						} else {
							holder.title.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_title));
							holder.icon.setColorFilter(appContext
									.getResources().getColor(
											R.color.theme_light_title));
						}

					}

				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
			else
			{
				try {
					ViewHolder holder;
					ForumListItem listItem;
					if (convertView == null) {
							// itemLayout is the dark or light topic card chosen by onPostExecute
							// when it created the adapter.
							convertView = inflater.inflate(itemLayout, null,
									false);
						holder = new ViewHolder();

						holder.topicTitle = (TextView) convertView
								.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) convertView
								.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView
								.findViewById(R.id.reply_icon);
						holder.breaker = (ImageView) convertView
								.findViewById(R.id.breaker);
						holder.likeCount = (TextView) convertView
								.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView
								.findViewById(R.id.like_icon);
						holder.breaker3 = (ImageView) convertView
								.findViewById(R.id.breaker3);
						holder.viewCount = (TextView) convertView
								.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView
								.findViewById(R.id.view_icon);
						holder.breaker2 = (ImageView) convertView
								.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView
								.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) convertView
								.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) convertView
								.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) convertView
								.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) convertView
								.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) convertView
								.findViewById(R.id.topic_sticky);
						holder.annIcon = (ImageView) convertView
								.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) convertView
								.findViewById(R.id.close);

						holder.forumTitleLayout = (RelativeLayout) convertView
								.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) convertView
								.findViewById(R.id.forumtitle);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					listItem = adapter.getItem(position);

					if (appContext.themeManager.isDarkTheme()) {
						if (forum.supportsUnreadStatus() && forum.isSignedIn() && !listItem.isNew) {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_footer));

						} else {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_title));

						}

					} else {
						if (forum.supportsUnreadStatus() && forum.isSignedIn() && !listItem.isNew) {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_footer));

						} else {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_title));
						}
					}

					if (listItem.isDeleted) {
						// OR adds and AND-NOT removes only the strike-through bit, keeping other
						// paint flags. The else branch matters because a recycled view may still
						// carry strike-through from a deleted topic.
						holder.topicTitle.setPaintFlags(holder.topicTitle
								.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.topicTitle.setPaintFlags(holder.topicTitle
								.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
					}

					holder.topicTitle.setText(listItem.title);

					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
					} else {
						holder.topicAuthor.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
					}

					// The author falls back from authorName to authorDisplayName to
					// authorUserName. When all three are null the text is cleared, so a recycled
					// row does not show the previous author.
					String authorName = listItem.authorName;
					if (authorName == null) {
						authorName = listItem.authorDisplayName;
					}
					if (authorName == null) {
						authorName = listItem.authorUserName;
					}
					if (authorName == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(authorName);
					}

					// A count is shown only when positive; a zero count hides both the number and
					// its icon. Example: viewCount 0 hides view_num and view_icon.
					if (listItem.viewCount > 0) {
						holder.viewCount
								.setText(String.valueOf(listItem.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (listItem.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(listItem.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					// The like count also controls breaker3 directly, unlike the other two
					// breakers, which depend on the count below.
					if (listItem.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(listItem.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// The last reply time is preferred over the post time. A date on today's date
					// shows only the time of day, and any other date shows the date; both use the
					// device's default time zone.
					Date date = listItem.lastReplyTime;
					if (date == null) {
						date = listItem.postTime;
					}
					if (date != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(date,
								new Date()))
							holder.topicTime.setText(DateUtils.formatTime(appContext,
									date, TimeZone.getDefault()));
						else
							holder.topicTime.setText(DateUtils.formatDate(
									appContext, date, TimeZone.getDefault()));
					} else {
						// topicTime stays visible even without a date, so it always counts as one
						// of the visible items below.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					if (listItem.shortContent != null && listItem.shortContent.length() > 0) {
						holder.shortContent.setText(listItem.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					if (listItem.avatarUrl != null && listItem.avatarUrl.length() > 0) {
						Uri img = Uri.parse(listItem.avatarUrl);
						holder.userIcon.setImageURI(img);
					} else {
						if (appContext.themeManager.isDarkTheme())
							holder.userIcon
									.setImageResource(R.drawable.default_avatar_dark);
						else
							holder.userIcon
									.setImageResource(R.drawable.default_avatar_light);

					}

					if (listItem.isClosed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (listItem.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (listItem.isAnnouncement) {
						holder.annIcon.setVisibility(View.VISIBLE);
					} else {
						holder.annIcon.setVisibility(View.GONE);
					}
					// The breakers are reset, then shown by how many of reply count, view count
					// and time are visible. Time is always visible here, so count is 1, 2 or 3.
					// Example: 5 replies and 120 views give 3 and both breakers show. 5 replies
					// and no views give 2, reaching the else branch: breaker hidden, breaker2
					// shown. With neither count, 1 leaves both hidden.
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);

					int count = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						count++;
					}
					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						count++;
					}

					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						count++;
					}

					if (count == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (count == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE
								&& holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					// Follows isSubscribed, which ToggleSubscribeTask flips, and which a failed
					// toggle flips back.
					if (listItem.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);

					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
			return convertView;
		}
	}

	/**
	 * Pull-to-refresh handler. The spinner is always stopped after one second, whether or not a
	 * load has started or finished by then. The refresh is ignored while a load is still running.
	 * Otherwise all rows are dropped, page goes back to -1 and hasMore to true, and loading starts
	 * again from page 0.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSwipeRefresh().setRefreshing(false);
			}
		}, 1000);
		if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
			// In subscribed mode clear the subscribed topics before refreshing
			if (displayMode == ForumDisplayMode.Subscribed) {
				appContext.forumManager.clearSubscribedTopics(moduleId);
			}
			// Clear adapter; clear list
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// initial loading state
			page = -1;
			hasMore = true;
			// The last page removes the footer, so it is put back here. It is added with no data
			// and as not selectable, as in onActivityCreated.
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(footerView, null, false);
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Loads one page for the current display mode. doInBackground makes the forumManager calls and
	 * keeps the results in the task's fields. onPostExecute, back on the UI thread, merges them
	 * into the adapter, advances page, updates hasMore and the footer, and clears loading.
	 */
	public class LoadTopicsTask extends
			BackgroundTask<Void, Void, Boolean> {

		/**
		 * Starts true and is changed only from the TaskResult of the StartedBy and RepliedBy
		 * modes, which report success and message separately from the Boolean result.
		 */
		public boolean succeeded = true;
		public String errorMessage;
		public List<Subforum> subforums;
		public List<ForumTopic> topics;
		public List<ForumTopic> stickyTopics;
		public List<ForumTopic> annTopics;

		@Override
		public void onPreExecute() {
			loading = true;
			// The full-screen progress bar shows only for a list that is empty or not yet created;
			// later pages show the footer row instead.
			if (getAdapter() == null || getAdapter().getCount() == 0) {
				showProgressBar();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// 0 on the first load after a reset, because page starts at -1.
				int start = getPage() + 1;
				// Forum config and info are loaded lazily on first use. Before info is loaded, a
				// sign-in is done with the stored username and password if no session exists.
				if(forum.config==null)
				{
					appContext.forumManager.loadForumConfig(moduleId);
				}
				if(forum.forumInfo==null)
				{
					if(!appContext.forumManager.hasSession())
					{
						String forumUsername=appContext.preferences.getForumUsername(ForumTopicFragment.this.forum);
						String forumPassword=appContext.preferences.getForumPassword(ForumTopicFragment.this.forum);
						appContext.forumManager.signIn(forumUsername, forumPassword);
					}
					appContext.forumManager.loadForumInfo(moduleId);
				}
				if (displayMode == ForumDisplayMode.Browse) {

					// The two extra lists are fetched only with the first page, so later pages do
					// not repeat them; onPostExecute puts them ahead of the normal topics.
					if (start == 0) {
						stickyTopics = appContext.forumManager.getTopics(
								moduleId, getForumId(), start, getPageSize(),
								"TOP");
						annTopics = appContext.forumManager.getTopics(
								moduleId, getForumId(), start, getPageSize(),
								"ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId,
							getForumId(), start, getPageSize(), "");
				} else if (displayMode == ForumDisplayMode.Subscribed) {
					topics = appContext.forumManager.getSubscribedTopics(moduleId, start,
							getPageSize());
					// Subscribed subforums are synced and read only with the first page, so they
					// appear once, above the topics.
					if (start == 0) {
						appContext.forumManager.syncSubscribedForums(moduleId);
						subforums = appContext.forumManager.getSubscribedForums(moduleId);
					}

				} else if (displayMode == ForumDisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(
							moduleId, start, getPageSize(), getUserName(),
							getUserId());
				} else if (displayMode == ForumDisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, start,
							getPageSize());

				}
				else if (displayMode == ForumDisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId, start,
							getPageSize());
				} else if (displayMode == ForumDisplayMode.StartedBy) {
					TaskResult<List<ForumTopic>> result = appContext.forumManager.getTopicsStartedBy(
							moduleId, getUserName(), getUserId());
					if (result != null) {
						topics = result.data;
						succeeded = result.success;
						errorMessage = result.message;
					}

					// These modes fetch everything in one call with no start or page size, so
					// paging ends after it.
					hasMore = false;
				} else if (displayMode == ForumDisplayMode.RepliedBy) {
					TaskResult<List<ForumTopic>> result = appContext.forumManager.getTopicsRepliedBy(
							moduleId, getUserName(), getUserId());
					if (result != null) {
						topics = result.data;
						succeeded = result.success;
						errorMessage = result.message;
					}

					hasMore = false;
				} else if (displayMode == ForumDisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId, start,
							getPageSize(), searchQuery);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				// false makes onPostExecute show the generic error toast.
				return false;
			}

			return true;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// All view work is skipped once the fragment is detached; getString and the views
				// need an attached fragment.
				if (!isAdded()) {
					return;
				}
				// A failure reported by the server shows its message when there is one. Rows
				// already loaded stay visible, and the empty view shows only when there are none.
				if (!succeeded) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage,
								Toast.LENGTH_LONG).show();
					}
					if (getAdapter() != null && getAdapter().getCount() > 0) {
						getEmptyView().setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
					} else {
						getEmptyView().setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
					}
					fadeOutProgress();
				} else if (result != null && result) {
					// No topics and no subforums at all counts as an empty result.
					if (topics == null && subforums == null) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
						fadeOutProgress();
						return;
					}
					// page advances only here, after a successful result with data, so a failed
					// page is requested again by the next load.
					nextPage();
					if (getPage() == 0) {
						// Add sticky topics
						if (stickyTopics != null && stickyTopics.size() > 0) {
							// Each item is inserted at index 0, which reverses its list, and
							// announcements go in after stickies, so they end up on top. Example:
							// stickies [A, B], announcements [X, Y] and topics [T] become [B, A,
							// T], then [Y, X, B, A, T]. Deleted ones are skipped.
							for (ForumTopic topic : stickyTopics) {
								if (!topic.isDeleted) {
									topic.isSticky = true;
									topics.add(0, topic);
								}
							}
						}

						// Add ann topics
						if (annTopics != null && annTopics.size() > 0) {
							for (ForumTopic topic : annTopics) {
								if (!topic.isDeleted) {
									topic.isAnnouncement = true;
									topics.add(0, topic);
								}
							}
						}
					}

					// Subforum rows come first, then topic rows in the order of topics.
					List<ForumListItem> listItems = new ArrayList<ForumListItem>();

					// add subforums
					if (subforums != null && subforums.size() > 0) {
						for (Subforum sub : subforums) {
							ForumListItem item = new ForumListItem();
							item.type = ItemType.Forum;
							item.forumId = sub.id;
							item.forumName = sub.name;
							item.forumIconUrl = sub.iconUrl;
							item.isNew = sub.isNew;
							item.forumUrl = sub.url;
							listItems.add(item);
						}
					}
					// Each topic is copied field by field into a new row item. The adapter holds
					// these items, not the ForumTopic objects.
					for (ForumTopic topic : topics) {
						ForumListItem item = new ForumListItem();
						item.type = ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isSticky = topic.isSticky;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isDeleted = topic.isDeleted;
						item.replyCount = topic.replyCount;
						item.isNew = topic.isNew;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorDisplayName = topic.authorDisplayName;
						item.authorUserName = topic.authorUserName;
						item.likeCount = topic.likeCount;
						item.lastReplyTime = topic.lastReplyTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.avatarUrl = topic.avatarUrl;
						item.isSubscribed = topic.isSubscribed;
						item.parentForumName = topic.parentForumName;
						item.parentForumId = topic.parentForumId;
						item.canReply = topic.canReply;
						item.canSubscribe = topic.canSubscribe;
						item.hasNewPost = topic.hasNewPost;
						item.canClose = topic.canClose;
						item.canDelete = topic.canDelete;
						item.canStick = topic.canStick;
						listItems.add(item);
					}

					// The adapter is created once, by the first successful load, with the topic
					// card for the current theme; later loads append to it. The else branch also
					// reattaches it if the list view has no adapter yet.
					if (getAdapter() == null) {
						if (appContext.themeManager.isDarkTheme()) {
							setAdapter(new TopicAdapter(
									appContext,
									R.layout.forum_topic,
									listItems,
									R.layout.forum_topic_item_card_dark));
						} else {
							setAdapter(new TopicAdapter(
									appContext,
									R.layout.forum_topic,
									listItems,
									R.layout.forum_topic_item_card_light));
						}
						getListView().setAdapter(getAdapter());
					} else {
						// ArrayAdapter.addAll appends the page and notifies the list.
						getAdapter().addAll(listItems);
						if (getListView().getAdapter() == null) {
							getListView().setAdapter(getAdapter());
						}
					}

					// Example: with pageSize 20, a reply of 12 topics marks the last page. The
					// footer is then removed, so reaching the end of the list no longer triggers a
					// load.
					if (topics.size() < getPageSize()) {
						hasMore = false;
					}
					if (!hasMore) {
						getListView().removeFooterView(getFooterView());
					}
					// Visibility follows the adapter's total count, not this page's, so an empty
					// later page keeps earlier rows shown.
					if (getAdapter() == null || getAdapter().getCount() == 0) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);

					} else {
						getListView().setVisibility(View.VISIBLE);
						getEmptyView().setVisibility(View.GONE);
					}

					// Scroll to top
					if (getPage() == 0) {
						// After a first page the list jumps to the first row under the header,
						// which also resets the scroll position after a refresh.
						getListView().setSelectionAfterHeaderView();
					}

					loading = false;
					fadeOutProgress();
				} else {
					// Rows already loaded stay visible, and scroll paging may ask for the page again.
					Toast.makeText(getActivity(),
							getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
					if (getAdapter() == null || getAdapter().getCount() == 0) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
					}
					loading = false;
					fadeOutProgress();
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}

	}

	/**
	 * Reads every argument and wires the list, the header, the floating button and the listeners,
	 * then starts the first load or reattaches earlier results. ARG_FORUM_ID is optional and is
	 * used only by Browse mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");
			module = appContext.moduleManager.getModule(moduleId);
			forum = appContext.forumManager.getForum(moduleId);
			displayMode = (ForumDisplayMode) bundle
					.getSerializable("ARG_DISPLAY_MODE");
			if (bundle.containsKey("ARG_FORUM_ID"))
				forumId = bundle.getString("ARG_FORUM_ID");
			// getView() returns the layout from onCreateView, so these lookups find the inflated
			// list and empty text.
			View view = getView();
			this.emptyView = (TextView) view.findViewById(R.id.empty);
			this.listView = (ObservableListView) view.findViewById(R.id.list);

			// Example: in MainActivity the spacer is the action bar height plus 54 dp (50 + 4); in
			// ForumSearchActivity it is the action bar height plus 4 dp. Any other host gets no
			// header and headerCount stays 0.
			headerCount = 0;
			if (getActivity() instanceof ForumSearchActivity
					|| getActivity() instanceof MainActivity) {
				headerCount = 1;
				int offsetDp = 0;
				if (getActivity() instanceof MainActivity) {
					offsetDp += 50;
				}
				headerView = new View(getActivity());
				offsetDp += 4;
				headerView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
								+ DimenUtils.dpToPx(appContext,
										offsetDp)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			// Routes the list's scroll motion events to onUpOrCancelMotionEvent and the other
			// callbacks of this fragment.
			this.listView.setScrollViewCallbacks(this);

			this.floatingButton = (FloatingActionButton) view
					.findViewById(R.id.float_action_button);

			// The pressed colour is the theme colour darkened by ColorHelper with 0.2. A colour
			// string Color.parseColor cannot read throws; it is logged and the button keeps its
			// default colours.
			try {
				floatingButton.setColorNormal(
						Color.parseColor(appContext.themeManager
						.getThemeSettings().FloatActionButtonBgColor));
				floatingButton.setColorPressed(ColorHelper.darken(
						Color.parseColor(appContext.themeManager
								.getThemeSettings().FloatActionButtonBgColor),
						0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// showFab still holds false here unless onCreateOptionsMenu has already run for this
			// instance.
			if (showFab) {
				floatingButton.setVisibility(View.VISIBLE);
				floatingButton.show(false);
			}
			else
			{
				floatingButton.setVisibility(View.GONE);
				floatingButton.hide(false);
			}
			floatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When not signed in, the sign-in screen opens. Otherwise the new-topic screen
					// opens with request code 4, which onActivityResult checks.
					if (!getForum().isSignedIn()) {// if need login
						Intent launchNextActivityIntent = new Intent(
								appContext, ForumSignInActivity.class);
						launchNextActivityIntent.putExtra("ARG_MODULE_ID",
								moduleId);
						appContext.startActivity(launchNextActivityIntent);
					} else {
						Intent launchNextActivityIntent = new Intent(
								appContext, ForumNewTopicActivity.class);
						launchNextActivityIntent.putExtra("ARG_MODULE_ID",
								moduleId);
						launchNextActivityIntent.putExtra("ARG_FORUM_ID",
								getForumId());
						startActivityForResult(launchNextActivityIntent, 4);
					}
				}
			});
			// Both stay hidden until a load result decides which one to show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// A long press on a row then opens the menu built in onCreateContextMenu.
			registerForContextMenu(this.listView);
			if (appContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Check item view type
					if (((ForumListItem) parent
							.getItemAtPosition(position)).type == ItemType.Forum) {
						// Positions given by the list include the header, so headerCount is
						// subtracted before the adapter is used.
						int forumPosition = position
								- ForumTopicFragment.this
										.headerCount;
						openForumItem(forumPosition);
					} else {
						
						int topicPosition = position
								- ForumTopicFragment.this
										.headerCount;
						openTopicItem(topicPosition);
					}
				}
			});

			this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Fires when the last list child, footer included, is on screen. Example:
					// first visible 15, 6 visible and 21 total give 15 + 6 = 21, so the next page
					// loads. A new load starts only when the previous task has finished, so a null
					// loadTask never starts one here.
					if (ForumTopicFragment.this.hasMore) {
						// Check if there are any other items that could be
						// loaded
						if (visibleItemCount > 0
								&& totalItemCount > 0
								&& (firstVisibleItem + visibleItemCount == totalItemCount)
								&& !loading) {

							if (loadTask != null
									&& loadTask.getStatus() == TaskStatus.FINISHED) {
								loadTask = new LoadTopicsTask();
								loadTask.execute();
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});

			// The footer is added only while more pages may exist. onPostExecute removes it after
			// the last page. It isn't selectable, so a tap on it opens nothing.
			if (this.hasMore) {
				this.footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				this.listView.addFooterView(this.footerView, null, false);
			}

			// Load posts
			if (loadTask != null) {
				// A non-null loadTask means this instance has loaded before, so the existing
				// adapter is attached to the newly found list view instead of fetching again. A
				// task still running attaches the adapter itself in onPostExecute.
				if (loadTask.getStatus() == TaskStatus.FINISHED) {
					// Add to ListView
					if (getAdapter() != null) {

						if (getAdapter().getCount() > 0) {
							listView.setAdapter(getAdapter());
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(getAdapter());
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(getAdapter());
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// initial loading state
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Request code 4 is the one used when opening ForumNewTopicActivity, and only result code 1
	 * reloads. The reset matches a refresh, except that it starts even while another load runs and
	 * leaves subscribed topics alone.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the new topic screen: reload the topics
		if (requestCode == 4 && resultCode == 1) {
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
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflated without a parent; the container supplies layout params when it adds the view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Reports the screen to screenTracker. If the activity has an app bar search text, its click
	 * expands the search action view, and it is shown only for search style 2.
	 * setMenuVisibility(true) lets this fragment's options menu items show.
	 */
	@Override
	public void onResume() {
		super.onResume();
		appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);
		TextView appBarSearch = (TextView) getActivity().findViewById(
				R.id.app_bar_search);
		if (appBarSearch != null) {
			appBarSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// searchMenuItem is assigned in onCreateOptionsMenu.
					searchMenuItem.expandActionView();

				}
			});
			if (appContext.layoutSettings.getSearchStyle() == 2)
				appBarSearch.setVisibility(View.VISIBLE);
			else
				appBarSearch.setVisibility(View.GONE);
		}
		setMenuVisibility(true);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment. mainActivity
	 * stays null in other hosts, which turns off toolbar hiding on scroll.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	/**
	 * The menu position includes the header, so headerCount is subtracted before the row is read.
	 * The topic title becomes the menu title when present, and the subscribe entry is hidden when
	 * the forum is not signed in.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ForumListItem listItem = adapter
					.getItem(info.position - headerCount);
			String title = listItem.title;
			if (title != null) {
				menu.setHeaderTitle(title);
			}

			getActivity().getMenuInflater().inflate(
					R.menu.forum_topic_context_menu, menu);
			MenuItem subscribeMenuItem=menu.findItem(R.id.menu_toggle_subscribe);
			if(!forum.isSignedIn())
				subscribeMenuItem.setVisible(false);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Context item selections are offered to fragments in turn, so only the fragment visible to
	 * the user acts; returning false passes the selection on. Toggle and share subtract
	 * headerCount from the list position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (this.getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					toggleSubscribe(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				} else {
					return super.onContextItemSelected(item);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
				return super.onContextItemSelected(item);
			}
		} else {
			return false;
		}
	}

	/**
	 * Inflates the topic menu, decides which items are visible, and tints the refresh, new-thread
	 * and search icons for the action bar background. It also sets showFab and shows or hides the
	 * floating button to match.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.layoutSettings.getSearchStyle() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Search is hidden when the user is not signed in and guest search is off. Otherwise
			// it is shown only in MainActivity, where its SearchView gets wired, so this decides
			// visibility whatever the search-style check above set.
			if (!getForum().isSignedIn() && !getForum().isGuestSearchAllowed()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else
					searchMenuItem.setVisible(false);
			}

			final MenuItem refreshItem=menu.findItem(R.id.menu_refresh);
			final MenuItem newPostItem=menu.findItem(R.id.menu_new_thread);

			if (displayMode != ForumDisplayMode.Browse) {
				newPostItem.setVisible(false);
			}
			else
			{
				newPostItem.setVisible(true);
			}
			
			// showFab is read later by onActivityCreated and by the scroll motion handler.
			showFab = displayMode == ForumDisplayMode.Browse;
			if(showFab)
				floatingButton.show(false);
			else
				floatingButton.hide(false);
			
			// Icons are white when ColorUtils picks white as the contrast colour for the action
			// bar background, and grey600 otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager
					.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext,
						refreshItem, R.color.white);
				newPostItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext,
						newPostItem, R.color.white);
					searchMenuItem.setIcon(R.drawable.magnify);
					MenuIconTinter.tint(
							appContext, searchMenuItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext,
						refreshItem, R.color.grey600);
				newPostItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext,
						newPostItem, R.color.grey600);
					searchMenuItem.setIcon(R.drawable.magnify);
					MenuIconTinter.tint(
							appContext, searchMenuItem, R.color.grey600);
			}

			// Subscription is toggled only from the row context menu, never from the options menu.
			menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);

		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * New thread behaves like the floating button. Refresh does the same reset as onRefresh but
	 * has no spinner to stop. Both then return the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_thread) {
			if (!getForum().isSignedIn()) {// if need login
				Intent launchNextActivityIntent = new Intent(appContext,
						ForumSignInActivity.class);
				launchNextActivityIntent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(launchNextActivityIntent);
			} else {
				Intent launchNextActivityIntent = new Intent(appContext,
						ForumNewTopicActivity.class);
				launchNextActivityIntent.putExtra("ARG_MODULE_ID", moduleId);
				launchNextActivityIntent
						.putExtra("ARG_FORUM_ID", this.forumId);
				startActivityForResult(launchNextActivityIntent, 4);
			}

		} else if (item.getItemId() == R.id.menu_refresh){
			if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
				// In subscribed mode clear the subscribed topics before
				// refreshing
				if (displayMode == ForumDisplayMode.Subscribed) {
					appContext.forumManager.clearSubscribedTopics(moduleId);
				}
				// Clear adapter; clear list
				if (getAdapter() != null) {
					getAdapter().clear();
					getAdapter().notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// initial loading state
				page = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView, null, false);
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps refresh enabled each time the menu is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		menuItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The cast result is kept in selectionListener for openTopicItem.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			selectionListener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnForumSelectedListener");
		}
	}

	/**
	 * ScrollState.UP hides the floating button and, in MainActivity, the toolbar together with
	 * barController; DOWN shows them again. Each step runs only when the state would change,
	 * checked with isHidden or isToolbarVisible, and the button part runs only when showFab is
	 * set.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (showFab) {
				if (!floatingButton.isHidden()) {
					floatingButton.hide(true);
				}
			}
			if (this.mainActivity != null) {
				if (this.mainActivity.isToolbarVisible()) {
					this.mainActivity.hideToolbar(null);
					this.appContext.barController.hide();
				}
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab) {
				if (floatingButton.isHidden()) {
					floatingButton.show(true);
				}
			}
			if (this.mainActivity != null) {
				if (!this.mainActivity.isToolbarVisible()) {
					this.mainActivity.showToolbar(null);
					this.appContext.barController.show();
				}
			}
		}
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * Pull-to-refresh calls onRefresh. The spinner's start and end offsets are each moved down by
	 * the action bar height plus 50 dp. The list and the empty view are both swipeable children,
	 * so pulling works whether rows or the empty text is showing.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = ((MultiSwipeRefreshLayout) view
				.findViewById(R.id.swipe_container));
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		int swipeStart = this.getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = this.getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_end_margin);
		int offsetDp = 50;
		final int actionBarHeightOffset = getActionBarHeight()
				+ DimenUtils.dpToPx(getContext(),
						offsetDp);
		swipeRefresh.setProgressViewOffset(false, swipeStart
				+ actionBarHeightOffset, swipeEnd + actionBarHeightOffset);

		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.themeManager.isDarkTheme())
			swipeRefresh.setBackgroundColor(this.getResources().getColor(
					R.color.main_background_dark));
		else
			swipeRefresh.setBackgroundColor(this.getResources().getColor(
					R.color.main_background_light));

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
	}

	public ForumDisplayMode getDisplayMode() {
		return displayMode;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public TextView getEmptyView() {
		return emptyView;
	}

	public int getHeaderCount() {
		return headerCount;
	}

	public ObservableListView getListView() {
		return listView;
	}

	public View getFooterView() {
		return footerView;
	}

	public MultiSwipeRefreshLayout getSwipeRefresh() {
		return swipeRefresh;
	}

	public TopicAdapter getAdapter() {
		return adapter;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Called only by LoadTopicsTask after a successful result with data.
	 */
	public void nextPage() {
		page++;
	}

	public void setAdapter(TopicAdapter adapter) {
		this.adapter = adapter;
	}

	public Forum getForum() {
		return forum;
	}

	public String getForumId() {
		return forumId;
	}

}
