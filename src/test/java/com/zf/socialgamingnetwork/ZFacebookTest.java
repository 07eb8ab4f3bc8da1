/*
 * Tests that drive the game's ZFacebook service through login, logout and graph requests, and
 * check what reaches the engine and on which thread. The Engine shadow records each native call
 * and appends " off GL" when it runs outside a thread whose name starts with "GLThread", so
 * comparing the exact list also checks threading. setUp clears the recorded calls, the current
 * access token and the GraphRequest.GRAPH map that answers graph paths, then launches the game.
 * Login screens are answered through answerLogin, and settle runs main-looper work and then the GL
 * queue it produced.
 */
package com.zf.socialgamingnetwork;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;
import com.zf.ZView;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZFacebookTest.Engine.class)
public class ZFacebookTest {
    /** What reaches the engine through ZFacebook's natives, and whether on the GL thread. */
    @Implements(ZFacebook.class)
    public static class Engine {
        /**
         * Copy-on-write so that writes from the GL thread and reads from the test thread never
         * clash.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        private static void add(String call) {
            calls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? "" : " off GL"));
        }
        @Implementation public void userDataLoaded(String id, String name) { add("data " + id + " " + name); }
        @Implementation public void userDataLoadError() { add("data error"); }
        @Implementation public void onLoggedIn(String token) { add("in " + token); }
        @Implementation public void onFailedToLogin() { add("login failed"); }
        @Implementation public void onLoggedOut() { add("out"); }
        @Implementation public void userInfoLoaded(String id, String name) { add("info " + id + " " + name); }
        @Implementation public void friendsListLoaded(Iterator<ZFacebookFriend> friends) {
            StringBuilder list = new StringBuilder("friends");
            // The friends arrive as an iterator, which is consumed here into one line: "friends 2
            // Bo 3 Cy".
            friends.forEachRemaining(f -> list.append(' ').append(f.id).append(' ').append(f.name));
            add(list.toString());
        }
    }

    private CTR2Activity game;
    private ZFacebook facebook;

    @Before
    public void setUp() {
        Engine.calls.clear();
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.GRAPH.clear();
        game = Game.launch();
        facebook = (ZFacebook) Game.service(game, ZView.FacebookJNIKey);
    }

    @After
    public void tearDown() {
        Game.close(game);
    }

    private void answerLogin(int resultCode, Intent answer) {
        ShadowActivity screen = shadowOf(game);
        // Needs a login screen that has already been started; if none was,
        // getNextStartedActivityForResult returns null and this line throws.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, resultCode, answer);
    }

    private void settle() {
        // Main looper first, because its results are what queue the native calls onto the GL
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        Game.drainGlThread(game);
    }

    @Test
    public void loginThroughActivityResultsAndLogout() {
        ArrayList<String> permissions = new ArrayList<>(List.of("email"));
        // With false and no token, login fails at once without starting a screen; it adds the
        // first "login failed".
        facebook.login(permissions, false);
        // With true, a login screen is started, and the next answerLogin replies to it. A cancel
        // adds the second failure, an error extra the third, and a token extra "in tok".
        facebook.login(permissions, true);
        answerLogin(RESULT_CANCELED, null);
        facebook.login(permissions, true);
        answerLogin(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "no network"));
        facebook.login(permissions, true);
        answerLogin(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok"));
        // With false while a token is now current, login reports "in tok" again without a screen.
        facebook.login(permissions, false);
        // Queued on the GL thread so that "out" carries no " off GL" suffix.
        game.view.queueEvent(facebook::logout); // the engine calls from its GL thread
        settle();
        assertEquals(List.of("login failed", "login failed", "login failed", "in tok", "in tok", "out"), Engine.calls);
        // Logging out also clears the current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void userInfoFriendsAndUserData() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", List.of(), List.of()));
        // org.json accepts unquoted keys and single quotes here.
        GraphRequest.GRAPH.put("me", new JSONObject("{id:'1',name:'Me'}"));
        GraphRequest.GRAPH.put("me/friends", new JSONObject("{data:[{id:'2',name:'Bo'},{id:'3',name:'Cy'}]}"));
        GraphRequest.GRAPH.put("2", new JSONObject("{id:'2',name:'Bo'}"));
        facebook.requestUserInfo();
        facebook.requestUserFriendsInfo();
        facebook.requestUserData("2");
        // No node is defined for "3", so this request ends in "data error".
        facebook.requestUserData("3");
        settle();
        // The callbacks come in the order of the requests, all on the GL thread.
        assertEquals(List.of("info 1 Me", "friends 2 Bo 3 Cy", "data 2 Bo", "data error"), Engine.calls);
    }

    @Test
    public void withoutTokenOrNodesOnlyUserDataReportsAnError() {
        // Requests made with no token, then info and friends requests with a token but no graph
        // nodes.
        facebook.requestUserData("2");
        facebook.requestUserInfo();
        facebook.requestUserFriendsInfo();
        AccessToken.setCurrentAccessToken(new AccessToken("tok", List.of(), List.of()));
        facebook.requestUserInfo();
        facebook.requestUserFriendsInfo();
        settle();
        // The list holds two "data error" entries and nothing else: neither the info nor the
        // friends requests reach the engine.
        assertEquals(List.of("data error", "data error"), Engine.calls);
    }
}
