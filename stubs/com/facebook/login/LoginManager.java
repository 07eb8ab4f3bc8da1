// Stand-in for the Facebook SDK's LoginManager (facebook-login, a sign-in service that can't be had
// here). Called members only. A login starts the SDK's login screen for a result; whatever answers
// it (under a test: the test, with shadowOf(activity).receiveResult) hands back RESULT_OK with
// EXTRA_TOKEN and the granted and declined permissions, EXTRA_ERROR, or RESULT_CANCELED. A token
// becomes the current one before the success callback runs; then the logged-in user's profile is
// loaded from the Graph node at "me" (its id and name) and made current, and stays unset without it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_GRANTED = "granted";
    public static final String EXTRA_DECLINED = "declined";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                callback.onCancel();
            } else {
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                        listExtra(data, EXTRA_GRANTED), listExtra(data, EXTRA_DECLINED));
                AccessToken old = AccessToken.getCurrentAccessToken();
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
                // Every registered callback hears of a login; its new token loads the profile once.
                if (old == null || !old.getToken().equals(token.getToken()))
                    GraphRequest.newMeRequest(token, (me, response) -> {
                        if (me != null)
                            Profile.setCurrentProfile(new Profile(me.optString("id"), me.optString("name")));
                    }).executeAsync();
            }
        });
    }

    private static List<String> listExtra(Intent data, String name) {
        List<String> list = data.getStringArrayListExtra(name);
        return list == null ? Collections.<String>emptyList() : list;
    }

    /**
     * No permission is checked here. The SDK throws a FacebookException when a read login is given
     * a publish or manage permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent().setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
