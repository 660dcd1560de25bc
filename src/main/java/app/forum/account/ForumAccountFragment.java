/*
 * Shows a forum module's account screen as two card lists: account actions that depend on sign-in
 * state, and forum-wide options. onCreate stores the application context, and onActivityCreated
 * reads the module id, looks up the shared Forum object and starts LoadAccountTask. That task
 * loads forum info, restores the session from stored credentials when needed and loads the current
 * user off the UI thread, then rebuilds both cards from the Forum object and fades out the
 * progress bar. Row clicks start forum activities keyed by the module id. The options menu offers
 * a refresh that reruns the load, and a search view that opens the search screen.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.world.news.alap.pro.R;

import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.data.forum.Forum;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate and read by nearly every member, including onCreateView and
     * onActivityCreated, so onCreate must run before them; the cast requires the app's Application
     * object to be an ApplicationContext.
     */
    public ApplicationContext appContext;
	/**
	 * Latest load task; only the refresh menu checks its status, while onActivityCreated and
	 * onActivityResult start a new task without checking.
	 */
	public LoadAccountTask loadTask;

	/**
	 * Read from the "ARG_MODULE_ID" argument and passed under the same key to each activity this
	 * screen starts, as well as to forumManager calls.
	 */
	public long moduleId;
    /**
     * Both card views are looked up in the host activity's view tree, not in this fragment's own
     * view, and stay hidden until the first load fills them.
     */
    public CardViewNative accountCardView;
    public CardViewNative forumCardView;

	/**
	 * Shared Forum state from forumManager, read on the UI thread when cards are built and checked
	 * in doInBackground; sign out sets its user to null, which makes the next load fetch the
	 * current user again.
	 */
	public Forum accountData;
	public SearchView searchView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
	 * collapsing.
	 */
	public MenuItem searchMenuItem = null;

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		accountData = appContext.forumManager.getForum(moduleId);
		accountCardView = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCardView.setVisibility(View.GONE);
		forumCardView = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCardView.setVisibility(View.GONE);
		loadTask = new LoadAccountTask();
		loadTask.execute();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111) {
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        MenuItem refreshItem = null;
        try {
            refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Parsed as (no guest search AND not signed in) OR host is not MainActivity; e.g.
            // guest search off but signed in inside MainActivity gives false, so search is shown.
            if (!accountData.isGuestSearchAllowed() && !accountData.isSignedIn() || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
            	searchMenuItem.setVisible(true);
            	searchView = (SearchView) searchMenuItem.getActionView();
            	initSearchView();

            	// Only an exact match with Color.WHITE takes the first branch and gives grey600
            	// icons; any other parsed color gives white icons. The refresh icon is set only here,
            	// so it keeps its menu default while search is hidden.
            	int color = ColorUtils.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor);
    			if (color == Color.WHITE) {
    				refreshItem.setIcon(R.drawable.refresh);
    				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

    		        searchMenuItem.setIcon(R.drawable.magnify);
    		        MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
    			}
    			else {
    				refreshItem.setIcon(R.drawable.refresh);
    				MenuIconTinter.tint(appContext, refreshItem, R.color.white);

    		        searchMenuItem.setIcon(R.drawable.magnify);
    		        MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
    			}
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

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

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	/**
	 * Returning false lets SearchView clear its text and iconify itself as usual on close.
	 */
	public boolean onClose() {
		return false;
	}

	/**
	 * Requires searchView to be set first, as onCreateOptionsMenu does; searchable info comes from
	 * the host activity's component, and this fragment receives both query and close events.
	 */
	public final void initSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Returns early when the fragment has no view; FadeOutListener sets the bar to GONE when the
	 * fade ends.
	 */
	public final void fadeOutProgressBar() {
        try {
        	if (getView() == null) return;
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new FadeOutListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Called from LoadAccountTask.onPreExecute so a reload shows the bar again after an earlier
     * fade hid it; if there is no view, the exception is logged.
     */
    public final void showProgress()
    {
        try {
        	ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

	/**
	 * Rows for sign-in, messaging and profile actions; onPostExecute builds a new instance after
	 * each load, reading accountData at that moment.
	 */
	public class AccountCard extends CardWithList {
		/**
		 * Holds the rows from the most recent initChildren call.
		 */
		public List<CardWithList.ListObject> listObjects;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		public CardHeader initCardHeader() {
			AccountHeaderCard header = new AccountHeaderCard(getContext());
			
			if (accountData.isSignedIn() && !TextUtils.isEmpty(accountData.user.userName)) {
				header.setTitle(accountData.user.userName);
				header.avatarUrl = accountData.user.avatarUrl;
			}
			else
				header.setTitle(getString(R.string.account));
			return header;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
		
		@Override
		public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
			TextView txtLabel = (TextView) convertView.findViewById(R.id.row_label);
			TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imgView = (ImageView) convertView.findViewById(R.id.icon);
			AccountItem item = (AccountItem) object;
			txtLabel.setText(item.title);
			txtValue.setText(item.subtitle);
			imgView.setImageResource(item.iconRes);
			imgView.setColorFilter(txtValue.getCurrentTextColor());
			return convertView;
		}
		
		@Override
		public List<CardWithList.ListObject> initChildren() {
			listObjects = new ArrayList<CardWithList.ListObject>();
			if (!accountData.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_in);
				item.action = "SIGNIN";
				item.iconRes = R.drawable.account_outline;
				listObjects.add(item);
			}
			if (!accountData.isSignedIn() && accountData.isSignUpEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_up);
				item.action = "SIGNUP";
				item.iconRes = R.drawable.account_outline;
				listObjects.add(item);
			}
			if (accountData.isSignedIn() && accountData.isMessagingEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.messages);
				item.action = "MESSAGE";
				item.iconRes = R.drawable.message_text_outline;
				listObjects.add(item);
			}

			if (accountData.isSignedIn() && accountData.isConversationEnabled()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.conversations);
				item.action = "CONVERSATION";
				item.iconRes = R.drawable.message_text_outline;
				listObjects.add(item);
			}
			if (accountData.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.profile);
				item.action = "PROFILE";
				item.iconRes = R.drawable.account_outline;
				listObjects.add(item);
			}

			if (accountData.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.title = getString(R.string.sign_out);
				item.action = "SIGNOUT";
				item.iconRes = R.drawable.logout_variant;
				listObjects.add(item);
			}

			return listObjects;
		}

		@Override
		public void initCard() {
		}

		/**
		 * One row; action is the key the click listener matches on, and title, iconRes and action
		 * are filled by initChildren right after construction.
		 */
		public class AccountItem extends CardWithList.DefaultListObject {
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public AccountItem(Card card) {
				super(card);
				initClickListener();
			}

			/**
			 * Attached from the constructor, so each row carries its own listener; equals is
			 * called on action, so every row needs a non-null action before it is clicked.
			 */
			public final void initClickListener() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView listView, View v, int index, ListObject listObject) {
						AccountItem item = (AccountItem) listObject;
						if (item.action.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PROFILE")) {
							// Sign-in state is checked again at click time because rows are built
							// during a load, and a sign out may have cleared the user since then.
							if (accountData.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", accountData.user.userName);
								intent.putExtra("ARG_USER_ID", accountData.user.userId);
								appContext.startActivity(intent);
							}
						}
						else if (item.action.equals("SIGNIN")) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign in and sign up are started through the host activity with
							// request codes 3 and 7, so their results go to the activity's
							// onActivityResult.
							getActivity().startActivityForResult(intent, 3);
						}
						else if (item.action.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						}
						else if (item.action.equals("SIGNOUT")) {
							// Asks for confirmation first; "no" only dismisses the dialog.
							new MaterialAlertDialogBuilder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											
											// The user and the stored username and password are
											// cleared before logging out, so later loads read no
											// stored credentials for this forum.
											accountData.user = null;
											appContext.preferences.setForumUsername(accountData, null);
											appContext.preferences.setForumPassword(accountData, null);
											
											// The server sign out runs in the background while the
											// module reloads at once; the cast requires the host
											// to be a MainActivity.
											LogoutTask task = new LogoutTask();
				    						task.execute();
				    						
				    						((MainActivity) getActivity()).reloadModule(true, false, moduleId);
										}
									})
									.setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
		}

		/**
		 * Account header with an avatar icon; avatarUrl is set by AccountCard.initCardHeader
		 * before the header is shown.
		 */
		public class AccountHeaderCard extends CardHeader {
			public String avatarUrl;

			public AccountHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup viewGroup, View view) {
				// With no avatarUrl, a themed default avatar resource is loaded; otherwise the URL
				// is loaded through Fresco, reusing the old controller, with animations not
				// auto-played; image failures are logged and the title is still set from mTitle in
				// the theme's title color.
				if (view != null) {
					SimpleDraweeView imgView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imgView != null) {
						try {
							if (TextUtils.isEmpty(avatarUrl)) {
								if (appContext.themeManager.isDarkTheme()) {
									imgView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.setOldController(imgView.getController()).setAutoPlayAnimations(false).build());
								}
								else {
									imgView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
											.setOldController(imgView.getController()).setAutoPlayAnimations(false).build());
								}
							}
							else {
								imgView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setOldController(imgView.getController())
										.setAutoPlayAnimations(false).build());
							}
						} catch (Exception ex) {
							ErrorLogger.logException(ex);
						}
					}

					TextView altTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (altTitle != null) {
						altTitle.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							altTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
						else {
							altTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
	}

	/**
	 * Rows depend only on forum features, not on sign-in state; the list is empty when both people
	 * and statistics are disabled.
	 */
	public class ForumOptionsCard extends CardWithList {
		public List<CardWithList.ListObject> listObjects;

		public ForumOptionsCard(Context context) {
			super(context);
		}

		@Override
		public CardHeader initCardHeader() {
			ForumOptionsHeaderCard header = new ForumOptionsHeaderCard(getContext());
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
		
		@Override
		public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
			TextView txtLabel = (TextView) convertView.findViewById(R.id.row_label);
			TextView txtValue = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imgView = (ImageView) convertView.findViewById(R.id.icon);
			ForumOptionItem item = (ForumOptionItem) object;
			txtLabel.setText(item.title);
			txtValue.setText(item.subtitle);
			imgView.setImageResource(item.iconRes);
			imgView.setColorFilter(txtValue.getCurrentTextColor());
			return convertView;
		}
		
		@Override
		public List<CardWithList.ListObject> initChildren() {
			listObjects = new ArrayList<CardWithList.ListObject>();
			if (accountData.isPeopleEnabled()) {
				ForumOptionItem item = new ForumOptionItem(this);
				item.title = getString(R.string.people);
				item.action = "PEOPLE";
				item.iconRes = R.drawable.account_outline;
				listObjects.add(item);
			}
			
			if (accountData.isStatisticsEnabled()) {
				ForumOptionItem item = new ForumOptionItem(this);
				item.title = getString(R.string.statistics);
				item.action = "STATISTICS";
				item.iconRes = R.drawable.label_variant_outline;
				listObjects.add(item);
			}
			
			return listObjects;
		}

		@Override
		public void initCard() {
		}

		public class ForumOptionItem extends CardWithList.DefaultListObject {
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public ForumOptionItem(Card card) {
				super(card);
				initClickListener();
			}

			/**
			 * Matches only the two actions this card creates; any other action string does
			 * nothing.
			 */
			public final void initClickListener() {
				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView listView, View v, int index, ListObject listObject) {
						ForumOptionItem item = (ForumOptionItem) listObject;
						if (item.action.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}

		/**
		 * ForumOptionsCard.initCardHeader sets only the title, so avatarUrl stays null and the
		 * icon view is hidden.
		 */
		public class ForumOptionsHeaderCard extends CardHeader {
			public String avatarUrl;

			public ForumOptionsHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup viewGroup, View view) {
				if (view != null) {
					SimpleDraweeView imgView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imgView != null) {
						if (TextUtils.isEmpty(avatarUrl)) {
							imgView.setVisibility(View.GONE);
						}
						else {
							try {
								imgView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).setOldController(imgView.getController())
										.setAutoPlayAnimations(false).build());
							} catch (Exception ex) {
								ErrorLogger.logException(ex);
							}
						}
					}

					TextView altTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (altTitle != null) {
						altTitle.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							altTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
						else {
							altTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hides the progress bar with GONE once the fade animation ends, so it no longer takes up
	 * layout space.
	 */
	public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

	/**
	 * Shows the progress bar, prepares the forum state in the background, then rebuilds both cards
	 * on the UI thread.
	 */
	public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public Boolean doInBackground(Void... voids) {
			try {
				// Forum info is fetched only while the Forum object has none, so later refreshes
				// skip it.
				if (accountData.forumInfo == null) appContext.forumManager.loadForumInfo(moduleId);

				// The user is reloaded only when missing, as after a sign out; a session that
				// already exists is reused without signing in again.
				if (accountData.user == null) {
					String username = null;
					String password = null;
					// Restore the session with the stored credentials
					if (!appContext.forumManager.hasSession()) {
						username = appContext.preferences.getForumUsername(accountData);
						password = appContext.preferences.getForumPassword(accountData);

						appContext.forumManager.signIn(username, password);
					}

					appContext.forumManager.loadCurrentUser(moduleId);
				}

				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return false;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The task can finish after the fragment has been detached; building cards then would
			// need getString and a live host, so it stops here.
			if (!ForumAccountFragment.this.isAdded()) return;

			AccountCard card = new AccountCard(appContext);
			card.init();
			// The first load attaches the card with setCard; later loads swap in the new card with
			// replaceCard, and the view is made visible on both paths.
			if (accountCardView.getCard() == null) {
				accountCardView.setCard(card);
			}
			else {
				accountCardView.replaceCard(card);
			}
			accountCardView.setVisibility(View.VISIBLE);

			ForumOptionsCard optionsCard = new ForumOptionsCard(appContext);
			optionsCard.init();
			if (forumCardView.getCard() == null) {
				forumCardView.setCard(optionsCard);
			}
			else {
				forumCardView.replaceCard(optionsCard);
			}
			forumCardView.setVisibility(View.VISIBLE);

			fadeOutProgressBar();
		}
	}

    /**
     * Logs out of the forum in the background; UI cleanup is already done by the sign-out dialog
     * before this task starts.
     */
    public class LogoutTask extends BackgroundTask<Void, Void, Void> {

		public boolean loggedOut;

		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... voids) {
			// The signOut result is kept in loggedOut, and clearSession runs after signOut
			// returns, whatever it returned.
			loggedOut = appContext.forumManager.signOut(moduleId);
			appContext.forumManager.clearSession();
			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				if (!ForumAccountFragment.this.isAdded()) return;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}
}
