/*
 * Connects Facebook login and Graph API user lookups to native code, and reports every result
 * through native callbacks that carry nativeId. The constructor sets up a login callback and a
 * profile tracker, then registers on the event bus. Activity results that arrive on the bus go
 * into callbackManager, which fires the login callback. A token already cached when the object is
 * built is reported at once as a login from cache. Each data request first checks for a current
 * token and reports an error at once without one; otherwise it runs asynchronously. cleanup()
 * reverses the bus registration, stops the tracker and zeroes nativeId.
 */
package com.zf3.facebook;

import android.os.Bundle;

import com.zf.ServiceLocator;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zf3.core.events.ActivityResultReceived;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {
    /**
     * Handle passed first to every native callback; volatile so that the zero written by cleanup()
     * is seen by any thread that runs a callback afterwards.
     */
    private volatile long nativeId;
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public FacebookManager(long nativeId) {
        this.nativeId = nativeId;

        callbackManager = CallbackManager.Factory.create();
        // Reports each new non-null profile; a change to null, as after logout, is ignored. It
        // reads FacebookManager.this.nativeId when the callback runs, so it sees a later
        // cleanup().
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile old, Profile profile) {
                if (profile != null) {
                    onProfileLoaded(FacebookManager.this.nativeId, profile.getId(), profile.getName());
                }
            }
        };

        // callbackManager only gets login results through onActivityResult. That works only while
        // this object is registered on the event bus, which happens at the end of this
        // constructor.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @SuppressWarnings("unused")
            public void handleLoginResult(LoginResult res) {
                // A login that comes through the activity result is always reported with fromCache
                // false, unlike the cached token checked in the constructor.
                notifyLoggedIn(false, res.getAccessToken());
            }

            @Override
            public void onCancel() {
                onLogInCanceled(FacebookManager.this.nativeId);
            }

            @SuppressWarnings("unused")
            @Override
            public void onError(FacebookException err) {
                String msg = err.getMessage();
                // FacebookException may carry no message, so a fixed text is sent instead, keeping
                // the native side from getting a null string.
                onLogInFailed(FacebookManager.this.nativeId, msg == null ? "Unknown exception." : msg);
            }

            @SuppressWarnings("unused")
            @Override
            public void onSuccess(LoginResult res) {
                handleLoginResult(res);
            }
        });

        // A token left over from an earlier session is reported with fromCache true. This happens
        // before registration on the bus, so it needs no activity result.
        if (AccessToken.getCurrentAccessToken() != null) {
            notifyLoggedIn(true, AccessToken.getCurrentAccessToken());
        }

        // This must be balanced by cleanup(), or the event bus keeps handing activity results to
        // this instance.
        EventBus.getDefault().register(this);
    }

    public boolean isAdvertiserIDCollectionEnabled() {
        return FacebookSdk.getAdvertiserIDCollectionEnabled();
    }

    public boolean isAdvertiserTrackingEnabled() {
        return false;
    }

    public boolean isAutoLogAppEventsEnabled() {
        return FacebookSdk.getAutoLogAppEventsEnabled();
    }

    @SuppressWarnings("unused")
    public void login(String[] permissions) {
        // The result does not come back here: it arrives as an activity result, passes through
        // onActivityResult into callbackManager, and ends in the callback registered in the
        // constructor.
        LoginManager.getInstance().logInWithReadPermissions(ServiceLocator.getInstance().getActivity(), Arrays.asList(permissions));
    }

    @SuppressWarnings("unused")
    public void logout() {
        // No native callback reports logout; the profile tracker also skips the null profile that
        // follows.
        LoginManager.getInstance().logOut();
    }

    @SuppressWarnings("unused")
    public void setAdvertiserIDCollectionEnabled(boolean enabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }

    public boolean setAdvertiserTrackingEnabled(boolean enabled) {
        return false;
    }

    public void setAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    // region Data requests and handling

    class UserData {
        String id;
        String name;
        boolean hasPicture;
        /**
         * Never null. It stays empty for the requests in this class, because they ask only for id,
         * name and picture.
         */
        List<UserData> friends;

        /**
         * Uses opt* throughout, so a missing id or name gives an empty string and a missing
         * picture leaves hasPicture false. For example, picture.data with is_silhouette true gives
         * false, while is_silhouette false or absent gives true. Friends are parsed by calling
         * this constructor on each entry, and any entry that is not an object is skipped.
         */
        UserData(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            friends = new ArrayList<>();

            JSONObject picture = json.optJSONObject("picture");
            if (picture != null) {
                JSONObject data = picture.optJSONObject("data");
                if (data != null) {
                    hasPicture = !data.optBoolean("is_silhouette", false);
                }
            }

            JSONObject friendsJson = json.optJSONObject("friends");
            if (friendsJson != null) {
                JSONArray dataList = friendsJson.optJSONArray("data");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject friend = dataList.optJSONObject(i);
                        if (friend != null) {
                            friends.add(new UserData(friend));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a request for the graph node named by userId with the current token. It passes no
     * HTTP method, so the SDK default applies. Each request has its own callback, so a batch
     * reports success or failure for each user separately through userDataUpdated.
     */
    private GraphRequest createUserDataRequest(String userId) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");

        return new GraphRequest(
                token,
                userId,
                params,
                null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // When getError() is non-null the body is never parsed, and only the failure
                        // callback fires.
                        if (response.getError() != null) {
                            userDataRequestFailed(nativeId, response.getError().getErrorMessage());
                        } else {
                            JSONObject json = response.getJSONObject();
                            // A response with no error but no JSON object body is still reported
                            // as a failure, so userDataUpdated never gets an empty object.
                            if (json == null) {
                                userDataRequestFailed(nativeId, "Empty response received.");
                            } else {
                                UserData userData = new UserData(json);
                                userDataUpdated(nativeId, userData);
                            }
                        }
                    }
                }
        );
    }

    @SuppressWarnings("unused")
    public void batchRequestUsersData(String[] userIds) {
        // The token check happens once for the whole batch; without a token, one failure is
        // reported and no request is built.
        if (AccessToken.getCurrentAccessToken() == null) {
            userDataRequestFailed(nativeId, "You should login before making any requests.");
            return;
        }

        GraphRequestBatch batch = new GraphRequestBatch();
        for (String userId : userIds) {
            batch.add(createUserDataRequest(userId));
        }

        batch.executeAsync();
    }

    @SuppressWarnings("unused")
    public void requestCurrentUserData() {
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token == null) {
            userDataRequestFailed(nativeId, "You should login before making any requests.");
            return;
        }

        // The "me" request reports through selfDataUpdated, so native code can tell the current
        // user's data apart from lookups by id.
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        if (response.getError() != null) {
                            userDataRequestFailed(nativeId, response.getError().getErrorMessage());
                        } else {
                            UserData userData = new UserData(jsonObject);
                            selfDataUpdated(nativeId, userData);
                        }
                    }
                }
        );

        Bundle params = new Bundle();
        params.putString("fields", "id,name,picture");
        // Fields are set after the request is built but must be set before executeAsync, or the
        // default field set would be returned.
        request.setParameters(params);
        request.executeAsync();
    }

    @SuppressWarnings("unused")
    public void requestUserData(String userId) {
        if (AccessToken.getCurrentAccessToken() == null) {
            userDataRequestFailed(nativeId, "You should login before making any requests.");
            return;
        }

        GraphRequest request = createUserDataRequest(userId);
        request.executeAsync();
    }

    // endregion

    @Subscribe
    @SuppressWarnings("unused")
    public void onActivityResult(ActivityResultReceived data) {
        // Every activity result is passed on; callbackManager acts only on the request codes it
        // has registered, such as the login flow.
        callbackManager.onActivityResult(data.requestCode, data.resultCode, data.intent);
    }

    /**
     * Turns the token's granted and declined permission sets into arrays for JNI. It then reports
     * the cached profile if one exists, so onProfileLoaded may fire here and again later from
     * profileTracker.
     */
    private void notifyLoggedIn(boolean fromCache, AccessToken token) {
        Set<String> permissions = token.getPermissions();
        Set<String> declined = token.getDeclinedPermissions();

        String[] grantedPermissions = permissions.toArray(new String[permissions.size()]);
        String[] deniedPermissions = declined.toArray(new String[declined.size()]);
        onLoggedIn(nativeId, fromCache, token.getToken(), grantedPermissions, deniedPermissions);

        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            onProfileLoaded(nativeId, profile.getId(), profile.getName());
        }
    }

    /**
     * Any callback still pending after this runs gets 0 as its id.
     */
    public void cleanup() {
        EventBus.getDefault().unregister(this);
        profileTracker.stopTracking();
        nativeId = 0;
    }

    // Below are native callbacks
    private native void onLogInCanceled(long id);
    private native void onLogInFailed(long id, String error);
    private native void onLoggedIn(long id, boolean fromCache, String token, String[] grantedPermissions, String[] deniedPermissions);
    private native void onProfileLoaded(long id, String profileId, String name);
    private native void userDataUpdated(long id, UserData userData);
    private native void selfDataUpdated(long id, UserData userData);
    /**
     * Used by all three request paths. The "not logged in" case calls it on the caller's thread;
     * the other failures come from the Graph callback.
     */
    private native void userDataRequestFailed(long id, String error);
}
