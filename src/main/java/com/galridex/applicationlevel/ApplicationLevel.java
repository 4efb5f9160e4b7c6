package com.galridex.applicationlevel;

import android.app.Application;
import android.content.SharedPreferences;

import com.galridex.reader.utility.SessionUtility;

/**
 * The app's Application. It hands on the signed-in user's values, which the sign-in keeps in
 * SessionUtility's SharedPreferences; both are "" when nobody is signed in.
 */
public class ApplicationLevel extends Application {

    private static ApplicationLevel instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationLevel getInstance() {
        return instance;
    }

    public String getSessionId() {
        return login().getString("SESSION_ID", "");
    }

    public String getUserId_2() {
        return login().getString("USER_ID", "");
    }

    private SharedPreferences login() {
        return getSharedPreferences(SessionUtility.PREFERENCES, MODE_PRIVATE);
    }
}
