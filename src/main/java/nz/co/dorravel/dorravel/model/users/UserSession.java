package nz.co.dorravel.dorravel.model.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import nz.co.dorravel.dorravel.controllers.Application;
import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;

/**
 * The signed-in user and the key that signed-in calls carry. The answer has no id, so it maps to
 * id 0 and every sign-in reuses the same cached instance.
 */
public class UserSession extends Entity {

    private static final String PREFERENCES = "session";
    private static final String KEY = "key";
    private static final String SESSION = "userSession";

    private static UserSession current;

    public User user;
    public boolean isOwner;
    private String key;

    public static UserSession getCurrent() {
        return current;
    }

    public static Promise<UserSession> login(String email, String password) {
        return start("user/login", null, "email", email, "password", password);
    }

    public static Promise<UserSession> register(String name, String email, String password, boolean marketing) {
        return start("user/register", null, "name", name, "email", email, "password", password, "marketing", marketing);
    }

    public static Promise<UserSession> loginWithStoredCredentials() {
        return start("user/session", preferences().getString(KEY, null));
    }

    public static boolean hasStored() {
        return preferences().contains(KEY);
    }

    public static void storeSession(Bundle bundle) {
        bundle.putSerializable(SESSION, current);
    }

    public static void restoreSession(Bundle bundle) {
        current = (UserSession) bundle.getSerializable(SESSION);
    }

    public void logout() {
        current = null;
        preferences().edit().remove(KEY).apply();
    }

    /**
     * An empty password leaves it unchanged. Resolves with the updated user.
     */
    public Promise<User> updateProfile(String name, String email, String phone, boolean marketing, String newPassword) {
        return downloadOne(User.class, url("user/update"), body("name", name, "email", email, "phone", phone, "marketing", marketing, "password", newPassword));
    }

    /**
     * The API URL of a path. The paths are constants, so a malformed one is a programming error.
     */
    public static URL url(String path) {
        try {
            return new URL(BASE_URL + path);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The body of a signed-in call: this session's key plus the given names and values. Maps and
     * lists among the values become JSON objects and arrays.
     */
    public JSONObject body(Object... namesAndValues) {
        return keyedBody(key, namesAndValues);
    }

    private static JSONObject keyedBody(String key, Object... namesAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(KEY, key);

        for (int i = 0; i < namesAndValues.length; i += 2) {
            data.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }

        return new JSONObject(data);
    }

    /**
     * Makes the answer current and stores its key before any later callback runs.
     */
    private static Promise<UserSession> start(String path, String key, Object... namesAndValues) {
        return downloadOne(UserSession.class, url(path), keyedBody(key, namesAndValues)).then(session -> {
            current = session;
            preferences().edit().putString(KEY, session.key).apply();
        });
    }

    private static SharedPreferences preferences() {
        return Application.getCurrent().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        key = json.getString("key");
        isOwner = json.getBoolean("isOwner");
        user = json.getEntity("user", User.class);
    }
}
