package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The session's values in the app's SharedPreferences: the login that the sign-in stores
 * (USER_ID, SESSION_ID) and the downloads' bookkeeping.
 */
public class SessionUtility {

    public static final String PREFERENCES = "session";
    private static SessionUtility instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SessionUtility(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * One per process, that is per application.
     */
    public static synchronized SessionUtility getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new SessionUtility(application);
        }
        return instance;
    }

    public String getLiveClassDownloadJson() {
        return preferences.getString("LIVE_CLASS_DOWNLOAD_JSON", "");
    }

    public void saveLiveClassDownloadJson(String json) {
        preferences.edit().putString("LIVE_CLASS_DOWNLOAD_JSON", json).apply();
    }

    /**
     * The stored books base path, else defaultPath.
     */
    public String getDownloadedBooksBasePath(String defaultPath) {
        return preferences.getString("DOWNLOADED_BOOKS_BASE_PATH", defaultPath);
    }

    /**
     * Keeps the recording ids of finished downloads.
     */
    public void addDownloadedVideoIdList(String recordingId) {
        Set<String> ids = new HashSet<>(preferences.getStringSet("DOWNLOADED_VIDEO_IDS", new HashSet<>()));
        ids.add(recordingId);
        preferences.edit().putStringSet("DOWNLOADED_VIDEO_IDS", ids).apply();
    }

    public boolean isLoggedIn() {
        return !preferences.getString("USER_ID", "").isEmpty();
    }
}
