/*
 * Drives FacebookManager inside a launched CTR2Activity and checks what it reports to the engine,
 * as an ordered list of strings. The nested Engine shadow replaces the manager's engine callbacks
 * so that each one appends a line starting with the manager's id. The static GRAPH map of
 * GraphRequest supplies the graph answers. Logins are answered by handing a result back to the
 * activity for the intent the manager started, and queued answers are let through by idling the
 * main looper. setUp resets the shared token, profile, graph and call list before every test
 * because all of them are static.
 */
package com.zf3.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookManagerTest.Engine.class)
public class FacebookManagerTest {
    /** What reaches the engine through FacebookManager's natives. */
    @Implements(FacebookManager.class)
    public static class Engine {
        /**
         * Static, so it outlives each test and setUp clears it; every entry starts with the id the
         * callback received, which lets a test tell manager 7 from manager 8.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected void onLogInCanceled(long id) { calls.add(id + " canceled"); }
        @Implementation protected void onLogInFailed(long id, String error) { calls.add(id + " failed " + error); }
        /**
         * Renders the cached flag, the token and both permission arrays; a token granting email
         * and declining nothing prints as "8 in true old [email][]".
         */
        @Implementation protected void onLoggedIn(long id, boolean cached, String token, String[] granted, String[] denied) {
            calls.add(id + " in " + cached + " " + token + " " + Arrays.toString(granted) + Arrays.toString(denied));
        }
        @Implementation protected void onProfileLoaded(long id, String profileId, String name) { calls.add(id + " profile " + profileId + " " + name); }
        @Implementation protected void userDataUpdated(long id, FacebookManager.UserData d) { calls.add(id + " user " + text(d)); }
        @Implementation protected void selfDataUpdated(long id, FacebookManager.UserData d) { calls.add(id + " self " + text(d)); }
        @Implementation protected void userDataRequestFailed(long id, String error) { calls.add(id + " no data: " + error); }

        /**
         * Recurses into friends and adds them only when the list is not empty; the "me" node of
         * the user data test yields "1 Me true [2 Bo false]", where a picture with is_silhouette
         * false prints true.
         */
        static String text(FacebookManager.UserData d) {
            return d.id + " " + d.name + " " + d.hasPicture + (d.friends.isEmpty() ? "" : " " + d.friends.stream().map(Engine::text).toList());
        }
    }

    private CTR2Activity game;
    private FacebookManager facebook;

    @Before
    public void setUp() {
        Engine.calls.clear();
        // Cleared before the manager is built, since a token present at construction is reported
        // as a cached login (see the second test).
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        GraphRequest.GRAPH.clear();
        game = Game.launch();
        // Id 7 is the value every expected entry of this manager starts with.
        facebook = new FacebookManager(7); // as the engine creates it
    }

    @After
    public void tearDown() {
        // Cleanup ends the manager's profile reports (see the profile test), so later profile
        // changes no longer reach this manager.
        facebook.cleanup();
        Game.close(game);
    }

    private void answerLogin(int resultCode, Intent answer) {
        ShadowActivity screen = shadowOf(game);
        // getNextStartedActivityForResult takes the started login screen off the shadow's list, so
        // each login needs exactly one answer and the next call finds the next login's screen.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, resultCode, answer);
    }

    private static AccessToken token(String token) {
        return new AccessToken(token, List.of("email"), List.of());
    }

    @Test
    public void loginReportsTokenAndPermissionsThenTheProfileCancelAndError() throws Exception {
        GraphRequest.GRAPH.put("me", new JSONObject("{id:'1',name:'Me'}"));
        facebook.login(new String[] {"email", "user_friends"});
        // peek leaves the screen on the list, so answerLogin below can still take it.
        Intent screen = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals(List.of("email", "user_friends"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        answerLogin(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok")
                .putStringArrayListExtra(LoginManager.EXTRA_GRANTED, new ArrayList<>(List.of("email")))
                .putStringArrayListExtra(LoginManager.EXTRA_DECLINED, new ArrayList<>(List.of("user_friends"))));
        // Lets the work queued after the login run, so the profile read from the "me" node is
        // reported before the next login starts.
        shadowOf(Looper.getMainLooper()).idle();
        facebook.login(new String[] {"email"});
        answerLogin(RESULT_CANCELED, null);
        facebook.login(new String[] {"email"});
        // A RESULT_OK answer that carries an error extra is reported as a failure with that text,
        // not as a login.
        answerLogin(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "no network"));
        assertEquals(List.of("7 in false tok [email][user_friends]", "7 profile 1 Me", "7 canceled", "7 failed no network"), Engine.calls);
    }

    @Test
    public void aTokenAtCreationIsACachedLoginThenItsProfile() {
        AccessToken.setCurrentAccessToken(token("old"));
        Profile.setCurrentProfile(new Profile("42", "Ann"));
        // Cleaned up at once so manager 8 reports nothing after this line; tearDown only cleans up
        // manager 7.
        new FacebookManager(8).cleanup();
        // Manager 7 sees the profile change first; manager 8 then reports the existing token as a
        // cached login (true) with no declined permissions, and after that its profile.
        assertEquals(List.of("7 profile 42 Ann", "8 in true old [email][]", "8 profile 42 Ann"), Engine.calls);
    }

    @Test
    public void logoutLeavesNoTokenForRequests() {
        AccessToken.setCurrentAccessToken(token("tok"));
        facebook.logout();
        facebook.requestCurrentUserData();
        facebook.requestUserData("2");
        facebook.batchRequestUsersData(new String[] {"2"});
        assertNull(AccessToken.getCurrentAccessToken());
        String failed = "7 no data: You should login before making any requests.";
        // The looper is never idled here, so the three failures, one per request kind, are
        // reported during the calls themselves.
        assertEquals(List.of(failed, failed, failed), Engine.calls);
    }

    @Test
    public void profileChangesReachTheEngineUntilCleanup() {
        Profile.setCurrentProfile(new Profile("42", "Ann"));
        // Setting the profile to null adds no entry, and neither does the change after cleanup, so
        // only Ann is expected.
        Profile.setCurrentProfile(null);
        facebook.cleanup();
        Profile.setCurrentProfile(new Profile("43", "Bo"));
        assertEquals(List.of("7 profile 42 Ann"), Engine.calls);
    }

    @Test
    public void userDataOwnOthersAndBatchWithGraphError() throws Exception {
        AccessToken.setCurrentAccessToken(token("tok"));
        GraphRequest.GRAPH.put("me", new JSONObject("{id:'1',name:'Me',picture:{data:{is_silhouette:false}},friends:{data:[{id:'2',name:'Bo'}]}}"));
        GraphRequest.GRAPH.put("2", new JSONObject("{id:'2',name:'Bo',picture:{data:{is_silhouette:true}}}"));
        facebook.requestCurrentUserData();
        facebook.requestUserData("2");
        // The batch reports each id on its own: "2" as user data, and "3", which GRAPH lacks, as a
        // failure carrying the graph's error text.
        facebook.batchRequestUsersData(new String[] {"2", "3"});
        // Lets the queued graph answers run before the assertion; the entries keep the order of
        // the requests.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7 self 1 Me true [2 Bo false]", "7 user 2 Bo false", "7 user 2 Bo false",
                "7 no data: No node at 3."), Engine.calls);
    }
}
