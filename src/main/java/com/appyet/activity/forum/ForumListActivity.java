/*
 * Loads rows once, when the screen is created. load runs in a BackgroundTask. onPostExecute hides
 * the progress view and either fills the list with getRowText of each item or shows the empty
 * view. Subclasses supply only the server call and the text of one row.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.world.news.alap.pro.R;

import java.util.ArrayList;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.service.ForumService.TaskResult;
import app.core.util.ErrorLogger;

/**
 * A list screen: the rows that load() fetches, or the empty view when there are none; a failure
 * shows the server's message, else the standard error text.
 */
public abstract class ForumListActivity<T> extends ForumActivity {
    protected abstract TaskResult<List<T>> load() throws Exception;

    protected abstract String getRowText(T item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_list);
        new BackgroundTask<Void, Void, TaskResult<List<T>>>() {
            @Override
            public TaskResult<List<T>> doInBackground(Void... params) {
                try {
                    return load();
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(TaskResult<List<T>> result) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                ListView list = (ListView) findViewById(R.id.list);
                // A successful result with no rows also counts as empty, but only a failure shows
                // a toast; e.g. an inbox with 0 messages shows the empty view silently.
                boolean empty = result == null || !result.success || result.data.isEmpty();
                list.setVisibility(empty ? View.GONE : View.VISIBLE);
                findViewById(R.id.empty).setVisibility(empty ? View.VISIBLE : View.GONE);
                if (result == null || !result.success) {
                    Toast.makeText(ForumListActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message
                            : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                } else {
                    // Each item becomes one simple_list_item_1 row, in the order load returned
                    // them; row text containing a newline gives a two-line row.
                    List<String> rows = new ArrayList<String>();
                    for (T item : result.data) {
                        rows.add(getRowText(item));
                    }
                    list.setAdapter(new ArrayAdapter<String>(ForumListActivity.this, android.R.layout.simple_list_item_1, rows));
                }
            }
        }.execute();
    }
}
