/*
 * Tests, against one launched game, the services the engine reaches through the view's JNI
 * manager: raw video, the web player, YouTube thumbnails and playback, the review dialog and the
 * event mailbox. Four shadows replace the native callbacks and append to one static list, tagged
 * @gl when run on the GL thread. setUp installs the YouTube package so the app path is the
 * default, then launches and idles the main looper. tearDown clears the list and closes the game.
 * heardAll waits for the expected count, then drains both the main looper and the GL thread before
 * comparing.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zaldelix.ctr2.f2p.google.R;
import com.zf.youtube.ZYoutube;
import com.zf.ytplayer.ZWebPlayer;
import com.zf.ytplayer.ZWebPlayerActivity;
import com.zf.ytplayer.ZWebPlayerInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import youtubeapi.PlayServicesUtil;
import youtubeapi.ThumbnailLoader;
import youtubeapi.YouTubeStandalone;

/** Video, web player, YouTube, review request and event mailbox, as the engine reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServicesTest.Video.class, ServicesTest.Page.class, ServicesTest.Tube.class, ServicesTest.Review.class})
public class ServicesTest {
    // Synchronized because callbacks append on the GL thread while the test thread polls and
    // clears.
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    static void hear(String call) {
        heard.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? "@gl" : ""));
    }

    @Implements(ZVideoActivity.class)
    public static class Video extends ShadowActivity {
        @Implementation protected static void nativePlaybackFinished() { hear("video ended"); }
    }

    @Implements(ZWebPlayerInterface.class)
    public static class Page {
        @Implementation protected static void onClosed() { hear("closed"); }
        @Implementation protected static void onStateChanged(int state) { hear("state " + state); }
        @Implementation protected static void onConnectionError() { hear("error"); }
    }

    @Implements(ZYoutube.class)
    public static class Tube {
        @Implementation protected void nativeThumbnailLoaded(boolean ok) { hear("thumbnail " + ok); }
        @Implementation protected void nativeOnStart() { hear("start"); }
        @Implementation protected void nativeOnFinish() { hear("finish"); }
        @Implementation protected void nativeEpisodeWatched(int episode) { hear("episode " + episode); }
    }

    @Implements(ZReviewRequest.class)
    public static class Review {
        @Implementation protected void pressedYes() { hear("yes"); }
        @Implementation protected void pressedRemindMeLater() { hear("later"); }
        @Implementation protected void pressedDontAsk() { hear("never"); }
    }

    private ZActivity game;

    @Before
    public void setUp() {
        PackageInfo app = new PackageInfo();
        app.packageName = PlayServicesUtil.YOUTUBE_PACKAGE;
        // An installed YouTube package makes the app path the default; one test deletes it to take
        // the browser path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        game = Game.launch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        heard.clear();
        Game.close(game);
    }

    private void heardAll(String... calls) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and idles the main looper
        // each round so work posted there can run.
        for (int i = 0; i < 500 && heard.size() < calls.length; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle and a GL drain after the count is reached, so a late extra call still
        // shows up in the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        Game.drainGlThread(game);
        assertEquals(Arrays.asList(calls), heard);
    }

    private <T extends Activity> T started(Class<T> type, int requestCode) {
        // Takes the next activity the game started for a result and checks its request code. It
        // then builds that activity from the same intent, so the test drives it as the system
        // would.
        ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    @Test
    public void aRawVideoPlaysMutedInItsAspectAndItsEndReachesTheEngine() throws Exception {
        ((ZVideoPlayer) Game.service(game, ZView.VideoPlayerJNIKey)).playVideo("intro.mp4", true, true);
        ZVideoActivity video = started(ZVideoActivity.class, 0);
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video_player));
        // The file name loses its extension and becomes a raw resource URI: intro.mp4 maps to
        // raw/intro.
        assertEquals("android.resource://" + game.getPackageName() + "/raw/intro", view.getVideoURIString());
        MediaPlayer media = new MediaPlayer();
        // A 1000 by 100 video. onPrepared sizes the view to that 10:1 aspect, checked as width
        // equal to ten times height, and sets the left volume to 0.
        ReflectionHelpers.setField(shadowOf(media), "videoWidth", 1000);
        ReflectionHelpers.setField(shadowOf(media), "videoHeight", 100);
        view.getOnPreparedListener().onPrepared(media);
        assertEquals(0f, shadowOf(media).getLeftVolume(), 0f);
        ViewGroup.LayoutParams size = video.findViewById(R.id.video_player).getLayoutParams();
        assertEquals(size.width, size.height * 10);
        view.getOnCompletionListener().onCompletion(media);
        // Completion finishes the video activity, but the engine hears nothing until the game gets
        // the result.
        assertTrue(video.isFinishing());
        // The cancelled result handed back to the game is what reaches nativePlaybackFinished on
        // the GL thread.
        shadowOf(game).receiveResult(video.getIntent(), Activity.RESULT_CANCELED, null);
        heardAll("video ended@gl");
    }

    private ZWebPlayerActivity openPage() {
        ((ZWebPlayer) Game.service(game, ZView.WebPlayerJNIKey)).playVideo("https://example.com/p");
        return started(ZWebPlayerActivity.class, ZWebPlayer.PLAY_VIDEO_REQUEST);
    }

    @Test
    public void theWebPlayerOpensThePageAndReportsToTheEngineOnTheGlThread() throws Exception {
        ZWebPlayerActivity page = openPage();
        WebView web = page.findViewById(R.id.web_player);
        assertEquals("https://example.com/p", shadowOf(web).getLastLoadedUrl());
        // The page's JavaScript bridge is registered under the name Android.
        ZWebPlayerInterface bridge = (ZWebPlayerInterface) shadowOf(web).getJavascriptInterface("Android");
        bridge.onPlayerStateChange(1);
        bridge.onPlayerStateChange(0);
        // State 0 finishes the page. Both states are reported, but no closed call comes from it.
        assertTrue(page.isFinishing());
        page = openPage();
        // Back finishes the page and is the one path here that reports closed.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        page = openPage();
        web = page.findViewById(R.id.web_player);
        // The request proxy returns false from every boolean method and null from the rest, which
        // is all the client reads from it. The error with code -2 finishes the page and reports
        // error.
        shadowOf(web).getWebViewClient().onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null),
                new WebResourceError() {
                    @Override public int getErrorCode() { return -2; }
                    @Override public CharSequence getDescription() { return "no host"; }
                });
        assertTrue(page.isFinishing());
        // All four callbacks run on the GL thread, in page order: two states, the back press as
        // closed, then the error.
        heardAll("state 1@gl", "state 0@gl", "closed@gl", "error@gl");
    }

    @Test
    public void withTheYoutubeAppTheThumbnailIsPlacedAndRemovedAndVideosPlayInTheApp() throws Exception {
        // The loader fills %s with the thumbnail name, so play_button loads play_button.png from
        // the project's drawable folder instead of the network.
        ThumbnailLoader.thumbnailUrl = "file:" + Paths.get("src/main/res/drawable").toAbsolutePath() + "/%s.png";
        // A resolvable player intent makes the YouTube app's player look available.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                YouTubeStandalone.createPlayerIntent(game, "", false, false), new ResolveInfo());
        ZYoutube youtube = (ZYoutube) Game.service(game, ZView.YoutubeServiceJNIKey);

        // Placed at x 10 and y 20, 160 by 90, with name play_button and episode 3. The holder is
        // added last to the main layout with y as its top margin.
        youtube.showThumbnail(10, 20, 160, 90, "play_button", 3);
        RelativeLayout layout = game.view.mainLayout;
        ViewGroup holder = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(20, ((RelativeLayout.LayoutParams) holder.getLayoutParams()).topMargin);
        heardAll("thumbnail true@gl");
        // After a successful load, the holder's second child is shown.
        assertEquals(View.VISIBLE, holder.getChildAt(1).getVisibility());
        holder.getChildAt(0).performClick();
        assertEquals(PlayServicesUtil.YOUTUBE_PACKAGE, shadowOf(game).getNextStartedActivity().getPackage());
        youtube.hideThumbnail();
        // Hiding detaches the holder from the layout.
        assertNull(holder.getParent());

        youtube.playVideo("vid1");
        ShadowActivity.IntentForResult play = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PlayServicesUtil.YOUTUBE_PACKAGE, play.intent.getPackage());
        shadowOf(game).receiveResult(play.intent, Activity.RESULT_CANCELED, null);
        // After the thumbnail come episode 3, start and finish, each on the GL thread, once the
        // app's cancelled result is back.
        heardAll("thumbnail true@gl", "episode 3@gl", "start@gl", "finish@gl");
    }

    @Test
    public void withoutTheYoutubeAppNoThumbnailLoadsAndVideosPlayInTheBrowser() throws Exception {
        // Without the package, no thumbnail loads and playback falls back to a browser.
        shadowOf(game.getPackageManager()).deletePackage(PlayServicesUtil.YOUTUBE_PACKAGE);
        ZYoutube youtube = (ZYoutube) Game.service(game, ZView.YoutubeServiceJNIKey);
        youtube.showThumbnail(10, 20, 160, 90, "vid1", 3);
        youtube.playVideo("vid1");
        Intent browse = shadowOf(game).getNextStartedActivityForResult().intent;
        // The watch URL carries the video id, and no package is set on the intent.
        assertEquals("http://www.youtube.com/watch?v=vid1", browse.getDataString());
        assertNull(browse.getPackage());
        heardAll("thumbnail false@gl");
    }

    private AlertDialog askForReview() {
        // Idles first so work left by the previous dialog has run before the next one is shown.
        shadowOf(Looper.getMainLooper()).idle();
        ((ZReviewRequest) Game.service(game, ZView.ReviewRequestJNIKey)).showReviewRequest("Rate", "Like it?", "Later", "Yes", "No");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theReviewDialogShowsThreeButtonsAndTheAnswerReachesTheEngine() throws Exception {
        askForReview().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        askForReview().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        askForReview().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        askForReview().cancel();
        // The expected sequence fixes which of pressedYes, pressedRemindMeLater and pressedDontAsk
        // each button and the cancel report, and that all of them run on the GL thread.
        heardAll("yes@gl", "never@gl", "later@gl", "never@gl", "later@gl");
    }

    @Test
    public void anAddedEventIsReadUntilTheEngineClearsIt() {
        ZEventDispatcher events = (ZEventDispatcher) Game.service(game, ZView.EventDispatcherJNIKey);
        // addEvent puts 7 in the mailbox. getNextEvent(false) reads it without clearing, true
        // reads and clears it, so the third read gets 0.
        game.view.addEvent(7);
        assertEquals(Arrays.asList(7, 7, 0), Arrays.asList(events.getNextEvent(false), events.getNextEvent(true),
                events.getNextEvent(true)));
    }
}
