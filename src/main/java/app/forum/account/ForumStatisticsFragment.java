/*
 * Loads a forum's statistics off the main thread and shows them as a titled list card, or an empty
 * view when nothing usable comes back. onActivityCreated reads the module id argument, looks up
 * the forum, hides both the card and the empty view, then starts LoadStatisticsTask. The refresh
 * menu item and any result with request code 111 start the task again. Its post-execute step turns
 * each non-null count into a StatisticItem, wraps the items in a StatisticsListCard and picks
 * which view to show. StatisticsListCard turns the items into StatisticRow objects, each showing a
 * toast when tapped, under a HeaderCard title.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.world.news.alap.pro.R;

import app.data.StatisticItem;
import app.core.data.forum.Forum;
import app.data.model.StatisticsData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService.TaskResult;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {

  /**
   * Looked up in onActivityCreated and null until then, so onPostExecute depends on that lookup
   * having run first.
   */
  public CardViewNative statsCard = null;
  public long moduleId;
  public Forum forum;
  public ApplicationContext appContext;
  /**
   * Most recent load; the refresh menu replaces it only after it has finished, while
   * onActivityResult starts a new one regardless.
   */
  public LoadStatisticsTask task;
  public TextView emptyView;

  public class LoadStatisticsTask extends BackgroundTask<Void, Void, TaskResult<StatisticsData>> {

    @Override
    public TaskResult<StatisticsData> doInBackground(Void... params) {
      try {
        // Config is fetched only when missing. A null forum would throw here, and that exception
        // is caught below like any other failure.
        if (forum.config == null) {
          appContext.forumManager.loadForumConfig(moduleId);
        }
        return appContext.forumManager.getStatistics(moduleId);
      } catch (Exception ex) {
        ErrorLogger.logException(ex);
        // A null result is the failure signal; onPostExecute then shows the empty view without any
        // toast.
        return null;
      }
    }

    @Override
    public void onPreExecute() {
      showProgressBar();
    }

    @Override
    public void onPostExecute(TaskResult<StatisticsData> taskResult) {
      // The fragment may have been detached while the work ran, and getString and the views need
      // it attached.
      if (!isAdded()) {
        return;
      }
      if (taskResult != null && taskResult.success && taskResult.data != null) {

        // The default-locale pattern groups digits, so in an English locale 1234567 becomes
        // "1,234,567".
        DecimalFormat format = new DecimalFormat();
        List<StatisticItem> items = new ArrayList<StatisticItem>();
        // Each of the six counts gets a row only when it is non-null, in this fixed order; a count
        // of zero still gets a row.
        if (taskResult.data.totalThreads != null) {
          StatisticItem item = new StatisticItem();
          item.label = getString(R.string.total_threads);
          item.value = format.format(taskResult.data.totalThreads);
          items.add(item);
        }
        if (taskResult.data.totalPosts != null) {
          StatisticItem item = new StatisticItem();
          item.label = getString(R.string.total_posts);
          item.value = format.format(taskResult.data.totalPosts);
          items.add(item);
        }
        if (taskResult.data.totalMembers != null) {
          StatisticItem item = new StatisticItem();
          item.label = getString(R.string.total_members);
          item.value = format.format(taskResult.data.totalMembers);
          items.add(item);
        }
        if (taskResult.data.activeMembers != null) {
          StatisticItem item = new StatisticItem();
          item.label = getString(R.string.active_members);
          item.value = format.format(taskResult.data.activeMembers);
          items.add(item);
        }
        if (taskResult.data.totalOnline != null) {
          StatisticItem item = new StatisticItem();
          item.label = getString(R.string.total_online);
          item.value = format.format(taskResult.data.totalOnline);
          items.add(item);
        }
        if (taskResult.data.guestOnline != null) {
          StatisticItem item = new StatisticItem();
          item.label = getString(R.string.guest_online);
          item.value = format.format(taskResult.data.guestOnline);
          items.add(item);
        }

        // If all six counts are null, the list stays empty and is displayed like a failure, but
        // without a toast.
        if (items.size() > 0) {
          StatisticsListCard card =
              new StatisticsListCard(appContext);
          card.setItems(items);
          // setCard is used only while no card is attached. Once one is, each refresh hands the
          // new card to replaceCard instead.
          if (statsCard.getCard() == null) {
            statsCard.setCard(card);
          } else {
            statsCard.replaceCard(card);
          }
          statsCard.setVisibility(View.VISIBLE);
          emptyView.setVisibility(View.GONE);
        } else {
          statsCard.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }
      } else {
        statsCard.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        // Only a non-empty message is toasted; a null result from a caught exception shows
        // nothing.
        if (taskResult != null && taskResult.message != null && taskResult.message.length() > 0) {
          Toast.makeText(getActivity(), taskResult.message, Toast.LENGTH_LONG).show();
        }
      }
      // Reached on every path after the isAdded check, so the progress bar fades out on failure
      // too.
      hideProgressBar();
    }

    @Override
    public void onProgressUpdate(Void... values) {
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The fragment must be created with an arguments bundle holding ARG_MODULE_ID; a null bundle
    // throws here.
    this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
    forum = this.appContext.forumManager.getForum(moduleId);

    statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
    // Both views stay hidden until the first result decides which one to show.
    statsCard.setVisibility(View.GONE);

    emptyView = (TextView) getActivity().findViewById(R.id.empty);
    emptyView.setVisibility(View.GONE);

    task = new LoadStatisticsTask();
    task.execute();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any result with request code 111 reloads, whatever the resultCode, and without the finished
    // check that the menu refresh applies.
    if (requestCode == 111) {
      task = new LoadStatisticsTask();
      task.execute();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Set here because onCreateView and onActivityCreated both dereference appContext and run
    // after onCreate.
    appContext =
        (ApplicationContext) getActivity().getApplicationContext();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_statistics_option_menu, menu);

    try {
      MenuItem menuItem = menu.findItem(R.id.menu_refresh);

      // A white action bar gets a grey icon so it stays visible; any other color gets a white one.
      // A parse failure is logged and leaves the icon as inflated.
      if (ColorUtils.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
        menuItem.setIcon(R.drawable.refresh);
        MenuIconTinter.tint(appContext, menuItem, R.color.grey600);
      } else {
        menuItem.setIcon(R.drawable.refresh);
        MenuIconTinter.tint(appContext, menuItem, R.color.white);
      }

    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout follows the theme. Inflating with a null root means the container's layout params
    // are not applied.
    if (appContext.themeManager.isDarkTheme()) {
      return inflater.inflate(R.layout.forum_statistics_dark, null);
    }

    return inflater.inflate(R.layout.forum_statistics_light, null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case (R.id.menu_refresh):
        // Prevents overlapping loads: a new task starts only when none exists or the last one has
        // finished.
        if (task == null || task.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
          task = new LoadStatisticsTask();
          task.execute();
        }
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    this.setMenuVisibility(true);
  }

  /**
   * The fade alone does not change visibility, so FadeOutListener sets the bar to GONE when the
   * animation ends. The fade is skipped when the fragment has no view.
   */
  public final void hideProgressBar() {
    try {
      if (getView() != null) {
        final ProgressBar progressBar =
            (ProgressBar) getView().findViewById(R.id.progress);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        fadeOut.setAnimationListener(new FadeOutListener(progressBar));
        progressBar.startAnimation(fadeOut);
      }
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Unlike hideProgressBar, nothing checks getView() for null here, so a missing view throws and
   * is only logged.
   */
  public final void showProgressBar() {
    try {
      final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
      progressBar.setVisibility(View.VISIBLE);
    } catch (Exception ex) {
      ErrorLogger.logException(ex);
    }
  }

  /**
   * Only the end callback does anything: it hides the bar once the fade completes.
   */
  public class FadeOutListener implements Animation.AnimationListener {

    public ProgressBar progressBar = null;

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
   * A list card with one row per StatisticItem. setItems must be called before the card is
   * attached, since it triggers the row build.
   */
  public class StatisticsListCard extends CardWithList {

    public List<CardWithList.ListObject> rows;
    public List<StatisticItem> items;

    public StatisticsListCard(Context context) {
      super(context);
    }

    /**
     * initChildren() iterates items, so they must be set before rows are built. A null list would
     * throw there.
     */
    public void setItems(List<StatisticItem> items) {
      this.items = items;
      init();
    }

    @Override
    public int getChildLayoutId() {
      // Matches the row layout to the same theme check the fragment uses for its own layout.
      if (ForumStatisticsFragment.this.appContext.themeManager.isDarkTheme()) {
        return R.layout.forum_statistics_cardwithlist_item_dark;
      } else {
        return R.layout.forum_statistics_cardwithlist_item_light;
      }
    }

    @Override
    public void initCard() {
    }

    @Override
    public CardHeader initCardHeader() {
      // No iconUrl is ever assigned, so setupInnerViewElements hides the header icon.
      HeaderCard header = new HeaderCard(this.getContext());
      header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
      return header;
    }

    @Override
    public List<CardWithList.ListObject> initChildren() {
      rows = new ArrayList<CardWithList.ListObject>();

      // Every row gets the same icon; label and value are copied already formatted.
      for (StatisticItem item : items) {
        StatisticRow row = new StatisticRow(this);
        row.label = item.label;
        row.value = item.value;
        row.iconRes = R.drawable.label_variant_outline;
        rows.add(row);
      }

      return rows;
    }

    @Override
    public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
      TextView label = (TextView) convertView.findViewById(R.id.row_label);
      TextView value = (TextView) convertView.findViewById(R.id.row_value);
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

      StatisticRow row = (StatisticRow) object;
      label.setText(row.label);
      // Values longer than 20 characters keep their first 19 characters plus an ellipsis, so a
      // 25-character value shows as 22 characters.
      if (row.value.length() > 20) {
        value.setText(row.value.substring(0, 19) + "...");
      } else {
        value.setText(row.value);
      }
      icon.setImageResource(row.iconRes);
      // Tinting the icon with the value's text color keeps it matched to whichever row layout the
      // theme chose.
      icon.setColorFilter(value.getCurrentTextColor());

      return convertView;
    }

    public class HeaderCard extends CardHeader {

      public String iconUrl;

      public HeaderCard(Context context) {
        // Inflates the statistics header layout that holds the card_header_ico and
        // card_header_title views looked up below.
        super(context, R.layout.forum_statistics_cardwithlist_header_info);
      }

      @Override
      public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view != null) {
          SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
          {
            // icon image
            if (iconView != null) {
              // isEmpty is true for both null and "", so either hides the icon view.
              if (TextUtils.isEmpty(iconUrl)) {
                iconView.setVisibility(View.GONE);
              } else {
                try {
                  // Passing the old controller lets Fresco reuse it for this view. Auto-play is
                  // off, so animated images do not start on their own. A bad URL is only logged.
                  iconView.setController(
                      Fresco.newDraweeControllerBuilder()
                          .setImageRequest(
                              ImageRequestBuilder
                                  .newBuilderWithSource(Uri.parse(iconUrl))
                                  .build())
                          .setAutoPlayAnimations(false)
                          .setOldController(iconView.getController())
                          .build());
                } catch (Exception ex) {
                  ErrorLogger.logException(ex);
                }
              }
            }
          }

          TextView title = (TextView) view.findViewById(R.id.card_header_title);
          {
            if (title != null) {
              // header title text inherited from the card header
              title.setText(mTitle);
              // The title color follows the theme, like the row layouts.
              if (ForumStatisticsFragment.this.appContext.themeManager.isDarkTheme()) {
                title.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
              } else {
                title.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
              }
            }
          }
        }
      }
    }

    public class StatisticRow extends CardWithList.DefaultListObject {

      public String label;
      public String value;
      public int iconRes;

      public StatisticRow(Card parentCard) {
        super(parentCard);
        // The listener is attached in the constructor, so every row built in initChildren() can be
        // tapped. The toast shows the untruncated value that setupChildView() may have shortened.
        this.attachClickListener();
      }

      public final void attachClickListener() {
        CardWithList.OnItemClickListener onItemClickListener = new CardWithList.OnItemClickListener() {

          @Override
          public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject listObject) {
            StatisticRow row = (StatisticRow) listObject;
            // The toast uses the application context, and the row's value field holds the full
            // formatted text.
            Toast.makeText(ForumStatisticsFragment.this.appContext, row.value, Toast.LENGTH_LONG).show();
          }

        };
        this.setOnItemClickListener(onItemClickListener);
      }
    }

  }
}
