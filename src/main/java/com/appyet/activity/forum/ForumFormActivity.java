/*
 * Runs a server form. onCreate labels up to three EditTexts from getFieldHints. Send copies every
 * field's text, calls the subclass's send inside a BackgroundTask and handles its ActionResult in
 * onPostExecute. Success sets getSuccessResult() as the activity result and finishes. A failure or
 * an exception keeps the screen open and shows the server's message or the standard error text.
 * Sign-in forms wrap their server call in keepSignIn, so credentials are stored only after the
 * server accepts them.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.world.news.alap.pro.R;

import app.core.data.forum.Forum;
import app.core.helper.BackgroundTask;
import app.core.service.ForumService.ActionResult;
import app.core.util.ErrorLogger;

/**
 * A form screen: up to three fields, Send, and the server's message. The values go to the server
 * as typed; the server checks them. On success the screen ends with getSuccessResult().
 */
public abstract class ForumFormActivity extends ForumActivity {
    /**
     * Fixed at three to match field1 to field3 in forum_form; hints past the third are ignored.
     */
    private final EditText[] fields = new EditText[3];
    private TextView messageView;

    /** The string ids of the fields' hints, one a field; R.string.password hides what is typed. */
    protected abstract int[] getFieldHints();

    protected abstract ActionResult send(String[] values) throws Exception;

    protected abstract int getSuccessResult();

    /**
     * Once the server took a sign-in, stores it for the module and loads the signed-in user.
     */
    protected ActionResult keepSignIn(ActionResult result, String username, String password) throws Exception {
        // A refused result stores nothing and is passed back unchanged. The username and password
        // are written before loadCurrentUser runs.
        if (result.success) {
            Forum forum = appContext.forumManager.getForum(moduleId);
            appContext.preferences.setForumUsername(forum, username);
            appContext.preferences.setForumPassword(forum, password);
            appContext.forumManager.loadCurrentUser(moduleId);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.forum_form);
        messageView = (TextView) findViewById(R.id.message);
        int[] ids = {R.id.field1, R.id.field2, R.id.field3};
        int[] hints = getFieldHints();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = (EditText) findViewById(ids[i]);
            if (i < hints.length) {
                fields[i].setHint(hints[i]);
                if (hints[i] == R.string.password) {
                    fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            } else {
                // Hidden fields are still read on Send, so values always has three entries and
                // send can index by field position.
                fields[i].setVisibility(View.GONE);
            }
        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Texts are copied here, before the task starts, so the background work never
                // reads the views.
                final String[] values = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = fields[i].getText().toString();
                }
                new BackgroundTask<Void, Void, ActionResult>() {
                    @Override
                    public ActionResult doInBackground(Void... params) {
                        try {
                            return send(values);
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                            return null;
                        }
                    }

                    @Override
                    public void onPostExecute(ActionResult result) {
                        if (result != null && result.success) {
                            setResult(getSuccessResult());
                            finish();
                        } else {
                            // E.g. a refused result with an empty message shows
                            // standard_error_message, as does a null result.
                            messageView.setText(result != null && !TextUtils.isEmpty(result.message) ? result.message
                                    : getString(R.string.standard_error_message));
                        }
                    }
                }.execute();
            }
        });
    }
}
