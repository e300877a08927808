/*
 * Holds the logged-in user and wraps the app's single SharedPreferences file. UserManager caches
 * the UserInfo parsed from the stored JSON and re-parses only when that string changes, so edits
 * to the static userInfo persist only through saveUserInfo. logout clears the cache and the
 * preference together. PrefsHelper is a lazily created singleton.
 */
package com.branovel.branovel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.branovel.branovel.activity.user.LoginActivity;
import com.branovel.branovel.application.MainApplication;
import com.branovel.branovel.model.Const;
import com.branovel.branovel.model.UserInfo;
import com.google.gson.Gson;

import java.util.Set;

/**
 * The logged-in user and the app's preferences.
 */
public class UserSession {

    public static UserManager userManager = new UserManager();

    /**
     * The current user, kept as the JSON that login and register save under Const.SP_USER_DATA.
     */
    public static class UserManager {
        /**
         * This shared user object is mutable, and edits to it survive later getUserInfo calls only
         * while the stored JSON stays unchanged.
         */
        public static UserInfo userInfo;
        /**
         * Holds the JSON that userInfo was last parsed from or saved as. Comparing against it
         * avoids running Gson on every call.
         */
        private static String userJson;

        /**
         * Reads preferences on every call. A missing key clears userInfo, a changed string is
         * parsed anew, and an identical string returns the cached object.
         */
        public static synchronized UserInfo getUserInfo() {
            String json = PrefsHelper.getInstance().getString(Const.SP_USER_DATA, null);
            if (json == null) {
                userInfo = null;
            } else if (!json.equals(userJson)) {
                userInfo = new Gson().fromJson(json, UserInfo.class);
            }
            userJson = json;
            return userInfo;
        }

        public static boolean isLoggedIn() {
            return getUserInfo() != null;
        }

        /**
         * True when nobody is logged in; LoginActivity is opened then.
         */
        public static boolean needLogin(Context context) {
            if (isLoggedIn()) {
                return false;
            }
            Intent intent = new Intent(context, LoginActivity.class);
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // the platform throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        public static synchronized void saveUserInfo() {
            // userJson is set before writing, so the next getUserInfo sees the same string and
            // keeps this in-memory object. apply() updates the in-memory preferences at once and
            // writes to disk in the background.
            userJson = new Gson().toJson(userInfo);
            PrefsHelper.getInstance().putString(Const.SP_USER_DATA, userJson).apply();
        }

        public static synchronized void logout() {
            userInfo = null;
            userJson = null;
            // Clearing userJson and the key together means the next getUserInfo finds no JSON and
            // returns null.
            PrefsHelper.getInstance().remove(Const.SP_USER_DATA).apply();
        }
    }

    /**
     * One preferences file; the setters hand back the editor, finished with apply().
     */
    public static class PrefsHelper {
        private static PrefsHelper instance;
        private final SharedPreferences sp;

        private PrefsHelper(Context context) {
            sp = context.getSharedPreferences(Const.User.USER_INFO, Context.MODE_PRIVATE);
        }

        /**
         * This relies on MainApplication.appContext being set by the time of the first call.
         */
        public static synchronized PrefsHelper getInstance() {
            if (instance == null) {
                instance = new PrefsHelper(MainApplication.appContext);
            }
            return instance;
        }

        public String getString(String key, String def) {
            return sp.getString(key, def);
        }

        public boolean getBoolean(String key, boolean def) {
            return sp.getBoolean(key, def);
        }

        public int getInt(String key, int def) {
            return sp.getInt(key, def);
        }

        public long getLong(String key, long def) {
            return sp.getLong(key, def);
        }

        public Set<String> getStringSet(String key, Set<String> def) {
            return sp.getStringSet(key, def);
        }

        /**
         * Each put or remove starts its own edit(), so changes made through separate calls are
         * applied separately.
         */
        public SharedPreferences.Editor putString(String key, String value) {
            return sp.edit().putString(key, value);
        }

        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return sp.edit().putBoolean(key, value);
        }

        public SharedPreferences.Editor putInt(String key, int value) {
            return sp.edit().putInt(key, value);
        }

        public SharedPreferences.Editor putLong(String key, long value) {
            return sp.edit().putLong(key, value);
        }

        public SharedPreferences.Editor putStringSet(String key, Set<String> value) {
            return sp.edit().putStringSet(key, value);
        }

        public SharedPreferences.Editor remove(String key) {
            return sp.edit().remove(key);
        }
    }
}
