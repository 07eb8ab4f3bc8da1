// Stand-in for the Facebook SDK's GraphRequest (facebook-core, a sign-in service that can't be had
// here). Called members only. The Graph is the map below: a test puts each node's body at its path
// ("me", "me/friends", a user id); a request needs a token and answers with the node, or with an
// error when no node is there. Callbacks come later on the main thread, as the SDK's do.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public static final Map<String, JSONObject> GRAPH = new ConcurrentHashMap<>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return newGraphPathRequest(accessToken, "me", response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return newGraphPathRequest(accessToken, "me/friends", response -> callback.onCompleted(
                response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Parameters set here (such as the fields asked for) and the HTTP method are ignored: the
     * whole node kept in GRAPH is answered. The SDK sends both with the request. This method also
     * returns nothing, where the SDK's executeAsync returns the GraphRequestAsyncTask that runs
     * it.
     */
    public void executeAsync() {
        final GraphResponse response;
        JSONObject node = GRAPH.get(graphPath);
        if (accessToken == null) {
            response = new GraphResponse(null, new FacebookRequestError("An access token is required."));
        } else if (node == null) {
            response = new GraphResponse(null, new FacebookRequestError("No node at " + graphPath + "."));
        } else {
            response = new GraphResponse(node, null);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
