/*
 * Creates the app-wide helpers once in onCreate and exposes them as public fields, which
 * activities reach through getApplicationContext(). Preferences and ModuleManager share the
 * default SharedPreferences. ThemeManager, LayoutSettings and ModuleManager read resources on
 * every call and cache nothing. ForumState and BarController carry state between screens: the item
 * or conversation picked last, and MainActivity's tab bar.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.world.news.alap.pro.R;

import app.core.common.AppEnums.ScreenType;
import app.core.data.forum.Conversation;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.service.ForumService;

/**
 * The application: holds the forum service and the app's settings and shared state. Settings come
 * from res/values/settings.xml; "forum_url" in the default shared preferences overrides the forum's
 * site URL.
 */
public class ApplicationContext extends Application {
    public ForumService forumManager;
    public ThemeManager themeManager;
    public Preferences preferences;
    public ModuleManager moduleManager;
    public LayoutSettings layoutSettings;
    public ScreenTracker screenTracker;
    public BarController barController;
    public ForumState forumState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is initialized before anything else, since its image views need the library set
        // up before use.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        themeManager = new ThemeManager();
        preferences = new Preferences(shared);
        moduleManager = new ModuleManager(shared);
        layoutSettings = new LayoutSettings();
        screenTracker = new ScreenTracker();
        barController = new BarController();
        forumState = new ForumState();
        // Built last, after every other field is set, and given this application.
        forumManager = new ForumService(this);
    }

    /**
     * Screens are started from this context, outside any activity's task, so they get a new task.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public static class ThemeSettings {
        /**
         * Color strings exactly as they appear in the resources; they are not parsed here.
         */
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            return getResources().getBoolean(R.bool.dark_theme);
        }

        public ThemeSettings getThemeSettings() {
            ThemeSettings settings = new ThemeSettings();
            settings.ActionBarBgColor = getString(R.string.action_bar_bg_color);
            settings.FloatActionButtonBgColor = getString(R.string.float_action_button_bg_color);
            return settings;
        }
    }

    /**
     * The stored sign-in of each forum module.
     */
    public static class Preferences {
        private final SharedPreferences shared;

        Preferences(SharedPreferences shared) {
            this.shared = shared;
        }

        public String getForumUsername(Forum forum) {
            // Keys are per module, e.g. module 1 uses forum_username_1; returns null when nothing
            // is stored.
            return shared.getString("forum_username_" + forum.moduleId, null);
        }

        public String getForumPassword(Forum forum) {
            return shared.getString("forum_password_" + forum.moduleId, null);
        }

        public void setForumUsername(Forum forum, String username) {
            // apply() updates the in-memory values at once and writes to disk later, so a getter
            // called right after sees the new value; a null value removes the key.
            shared.edit().putString("forum_username_" + forum.moduleId, username).apply();
        }

        public void setForumPassword(Forum forum, String password) {
            shared.edit().putString("forum_password_" + forum.moduleId, password).apply();
        }
    }

    public class ModuleManager {
        private final SharedPreferences shared;

        ModuleManager(SharedPreferences shared) {
            this.shared = shared;
        }

        /**
         * The forum module of the settings; null for any other id.
         */
        public Module getModule(long moduleId) {
            // Only the id in forum_module_id is known; e.g. with that set to 1, getModule(2)
            // returns null.
            if (moduleId != getResources().getInteger(R.integer.forum_module_id)) {
                return null;
            }
            // A new Module on each call, so a changed forum_url preference takes effect on the
            // next call, with the resource URL only as the fallback.
            Module module = new Module();
            module.id = moduleId;
            module.name = getString(R.string.forum_module_name);
            module.url = shared.getString("forum_url", getString(R.string.forum_url));
            return module;
        }
    }

    public class LayoutSettings {
        /** 1: search in the menu; 2: the app bar's search field. */
        public int getSearchStyle() {
            return getResources().getInteger(R.integer.search_style);
        }
    }

    public static class ScreenTracker {
        public ScreenType currentScreen;

        public void setCurrentScreen(ScreenType screen) {
            currentScreen = screen;
        }
    }

    /**
     * Shows and hides MainActivity's tab bar, which MainActivity hands in.
     */
    public static class BarController {
        /**
         * Set by MainActivity; until then hide and show do nothing.
         */
        public View bar;

        public void hide() {
            if (bar != null) {
                bar.setVisibility(View.GONE);
            }
        }

        public void show() {
            if (bar != null) {
                bar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * What the user picked last, for the screen that shows it.
     */
    public static class ForumState {
        /**
         * Read by ForumConversationActivity and ForumActivity.onForumSelected; each new value
         * replaces the last.
         */
        public Conversation conversation;
        public ForumListItem selectedItem;
    }
}
