// Stand-in for the Branch SDK's Branch (io.branch.sdk.android:library), whose deep-link and
// referral server can't be had here. Called members only, kept in memory, no network: a session's
// link data is the opening link's query parameters, credits are kept per bucket (put there by a
// test, as the server would), and redeemed credits and completed actions stay readable.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    private static Branch instance;

    /** Reward balances per bucket. */
    public final Map<String, Integer> credits = new HashMap<>();
    /** Actions reported through userCompletedAction, in order. */
    public final List<String> actions = new ArrayList<>();
    private String identity;

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The instance made by getInstance(Context), or null before it. */
    public static synchronized Branch getInstance() {
        return instance;
    }

    /** Answers on the main thread, as the server's answer would arrive. */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            // Only the query parameters become link data here, while Branch's own session data
            // also holds keys such as +clicked_branch_link and +is_first_session, which this stub
            // never adds.
            if (data != null && data.isHierarchical()) {
                for (String key : data.getQueryParameterNames()) {
                    params.put(key, data.getQueryParameter(key));
                }
            }
        } catch (JSONException e) {
            error = new BranchError(e.getMessage());
        }
        final JSONObject result = error == null ? params : null;
        final BranchError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(result, failure);
            }
        });
        return true;
    }

    public synchronized boolean isUserIdentified() {
        return identity != null;
    }

    public synchronized void setIdentity(String userId) {
        // The identity is only stored in memory here, while Branch also sends it to its server.
        identity = userId;
    }

    /** The balances are held here, so loading them only answers on the main thread. */
    public void loadRewards(final BranchReferralStateChangedListener callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub always passes true for changed, while Branch passes true only when the
                // loaded balances differ.
                callback.onStateChanged(true, null);
            }
        });
    }

    public synchronized int getCreditsForBucket(String bucket) {
        Integer balance = credits.get(bucket);
        return balance == null ? 0 : balance;
    }

    /** Takes count credits from the bucket when it holds that many; otherwise nothing changes. */
    public synchronized void redeemRewards(String bucket, int count) {
        int balance = getCreditsForBucket(bucket);
        if (count > 0 && count <= balance) {
            credits.put(bucket, balance - count);
        }
    }

    public synchronized void userCompletedAction(String action) {
        actions.add(action);
    }
}
