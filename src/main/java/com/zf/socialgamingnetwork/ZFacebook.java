/*
 * Connects the Facebook Android SDK to native game code. Java methods start login, logout and
 * Graph API requests, and their outcomes are reported back through the native methods. Graph
 * requests start on the activity's UI thread through runOnUiThread. Most results are posted with
 * view.queueEvent so the native callbacks run on the GLSurfaceView's thread. The constructor
 * initializes the SDK and registers the login callback, so it must run before any other call, and
 * an interactive login only finishes once activity results are passed into onActivityResult.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.zf3.core.ZLog;
import com.zf.ActivityResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZFacebook implements ActivityResultListener {
    private static final String TAG = "ZFacebook";
    /**
     * Created in the constructor and used again in onActivityResult, which routes the login
     * dialog's outcome to the callback registered on this manager.
     */
    private com.facebook.CallbackManager callbackManager;

    public ZFacebook(final Activity activity, final GLSurfaceView view) {
        ZLog.debug(TAG, "onCreate");
        this.activity = activity;
        this.view = view;

        // Debug logging is switched on unconditionally, and the SDK is initialized before
        // LoginManager is used below.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        callbackManager = com.facebook.CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Login outcomes are not reported to native code on the thread that delivers them;
                // each one is queued to run on the GL view's thread.
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onLoggedIn(loginResult.getAccessToken().getToken());
                    }
                });
            }

            @Override
            public void onCancel() {
                // Both this callback and onError report onFailedToLogin, so native code
                // cannot tell these two outcomes apart.
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onFailedToLogin();
                    }
                });
            }

            @Override
            public void onError(FacebookException exception) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onFailedToLogin();
                    }
                });
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ZLog.debug(TAG, "onActivityResult");
        // Always returns false, whether or not the request code belonged to the Facebook login
        // flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    /**
     * Being logged in is judged only by whether the SDK currently holds any access token.
     */
    private boolean isTokenCached() {
        return (AccessToken.getCurrentAccessToken() != null);
    }

    /**
     * Every queued native callback is posted through this view, so it must be set before any
     * request completes.
     */
    protected GLSurfaceView view;

    /**
     * Кешированный {@link Activity} для передачи в Facebook SDK
     */
    protected final Activity activity;

    /**
     * Three outcomes are possible. With no token and showDialog false, onFailedToLogin is queued
     * and no UI appears. With a token cached, onLoggedIn is queued with that token, ignoring
     * showDialog and permissions. With no token and showDialog true, the dialog opens with the
     * given permissions, and the result comes later through the callback registered in the
     * constructor.
     */
    public void login(ArrayList permissions, boolean showDialog) {
        if (!isTokenCached() && !showDialog) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onFailedToLogin();
                }
            });

            return;
        }

        if (isTokenCached()) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onLoggedIn(AccessToken.getCurrentAccessToken().getToken());
                }
            });
        } else {
            ZLog.debug(TAG, "login");
            // permissions is a raw list, and each element is cast to String. An element of any
            // other type throws ClassCastException before the dialog opens.
            String[] permissionsArray = new String[permissions.size()];

            for (int i = 0; i != permissions.size(); ++i) {
                permissionsArray[i] = (String) permissions.get(i);
            }

            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissionsArray));
        }
    }

    /**
     * Unlike the other results, onLoggedOut is called directly on the caller's thread instead of
     * being queued on the GL view.
     */
    public void logout() {
        ZLog.debug(TAG, "logout");
        com.facebook.login.LoginManager.getInstance().logOut();
        onLoggedOut();
    }

    /**
     * userId is used as the Graph path, and the response's "name" is read from it. A missing token
     * and any failure while reading the result both end in userDataLoadError.
     */
    public void requestUserData(final String userId) {
        ZLog.debug(TAG, "requestUserData");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if (accessToken == null) {
                    invokeUserDataLoadError();
                    return;
                }

                GraphRequest.newGraphPathRequest(accessToken, userId, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            // A null response body, a missing "name" field or a non-string value
                            // throws here, and the catch below turns it into a load error.
                            final String userName = (String) response.getJSONObject().get("name");
                            invokeUserDataLoaded(userId, userName);
                        } catch (Exception e) {
                            invokeUserDataLoadError();
                        }
                    }
                }
                ).executeAsync();
            }
        });
    }

    /**
     * These are implemented in native code. Except for the direct onLoggedOut call in logout,
     * every call to them in this class is queued on the GL view's thread.
     */
    public native void userDataLoaded(String id, String name);
    public native void userDataLoadError();
    public native void onLoggedIn(String token);
    public native void onFailedToLogin();
    public native void onLoggedOut();
    public native void friendsListLoaded(Iterator<ZFacebookFriend> friends);
    public native void userInfoLoaded(String id, String name);

    /**
     * Only moves the work onto the UI thread; fetchUserInfo does the request.
     */
    public void requestUserInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchUserInfo();
            }
        });
    }

    public void requestUserFriendsInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchUserFriendsInfo();
            }
        });
    }

    /**
     * With no token this returns without calling any native method, so the caller gets no result.
     * A Graph error is reported through userDataLoadError, the same error requestUserData uses. On
     * success, optString gives an empty string for a missing id or name.
     */
    private void fetchUserInfo() {
        ZLog.debug(TAG, "fetchUserInfo");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null) {
            return;
        }

        final GraphRequest.GraphJSONObjectCallback userCallback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject object, GraphResponse response) {
                try {
                    FacebookRequestError error = response.getError();

                    if (error != null) {
                        ZLog.error(TAG, error.toString());
                        invokeUserDataLoadError();
                    } else {
                        ZLog.debug(TAG,
                                "Yes! I'm " + object.optString("first_name")
                                        + ", id == " + object.optString("id"));
                        view.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                userInfoLoaded(object.optString("id"), object.optString("name"));
                            }
                        });
                    }
                } catch (Exception exception) {
                    // An exception here is only logged, so native code receives neither
                    // userInfoLoaded nor an error.
                    ZLog.exception(TAG, "Failed to load user data", exception);
                }
            }
        };

        final GraphRequest request;
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        // This callback adapts the plain response to userCallback by passing it the response's
        // JSON object alongside the response.
        request = new GraphRequest(accessToken, "me", parameters, null, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                userCallback.onCompleted(response.getJSONObject(), response);
            }
        });
        // A batch holding this single request; executeAsync returns at once and the callback runs
        // when the response arrives.
        GraphRequestBatch requestBatch = new GraphRequestBatch(request);
        requestBatch.executeAsync();
    }

    /**
     * This method is public, so it can be called directly without the UI-thread hop that
     * requestUserFriendsInfo adds. It returns silently when there is no token.
     */
    public void fetchUserFriendsInfo() {
        ZLog.debug(TAG, "fetchUserFriendsInfo");
        final GraphRequest request;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null) {
            return;
        }

        request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(final JSONArray values, GraphResponse response) {
                FacebookRequestError error = response.getError();

                if (error != null) {
                    // A request error is only logged, and no native callback follows.
                    ZLog.error(TAG, error.toString());
                } else {
                    ZLog.debug(TAG, "Friends list loaded!");
                    final List<ZFacebookFriend> friends = new ArrayList<>();
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject object = values.optJSONObject(i);
                        // optString puts an empty string in place of a missing id or name.
                        friends.add(new ZFacebookFriend(object.optString("id"), object.optString("name")));
                    }
                    // The list is fully built before queuing, and the iterator is created on the
                    // GL view's thread when the event runs.
                    view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            friendsListLoaded(friends.iterator());
                        }
                    });
                }
            }
        });
        GraphRequestBatch requestBatch = new GraphRequestBatch(request);
        requestBatch.executeAsync();
    }

    /**
     * Both helpers queue the native call on the GL view's thread, so callers on the UI thread or
     * in SDK callbacks never call native code directly.
     */
    private void invokeUserDataLoaded(final String id, final String name) {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                userDataLoaded(id, name);
            }
        });
    }

    private void invokeUserDataLoadError() {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                userDataLoadError();
            }
        });
    }
}
