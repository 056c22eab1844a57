package com.sollavan.android.cobo.util;

import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.User;

/**
 * The signed-in user and the token that the app's requests carry. The token is kept in the
 * prefs ("token"), so a later run starts signed in.
 */
public class CurrentUserHelper {
    private static CurrentUserHelper sInstance;

    private User currentUser;
    // The password of the sign-in under way, kept in memory only: the story site's cookie needs it.
    private String password = "";

    public interface CurrentUserChangeListener {
        void currentUserChanged();
    }

    public static synchronized CurrentUserHelper getInstance() {
        if (sInstance == null) {
            sInstance = new CurrentUserHelper();
        }
        return sInstance;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    public String getUserId() {
        return currentUser == null ? null : currentUser.id;
    }

    public void setToken(String token) {
        CoboApp.getInstance().getCoboPrefs().edit().putString("token", token).commit();
    }

    public String getToken() {
        return CoboApp.getInstance().getCoboPrefs().getString("token", "");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasToken() {
        return !getToken().isEmpty();
    }

    // No push service is joined to the app, so there is no push device or channel.
    public String getDeviceId() {
        return null;
    }

    public String getChannelId() {
        return null;
    }
}
