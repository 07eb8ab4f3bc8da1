/*
 * Tests the IMA interstitial video provider in three stages: a request reads a VAST tag, show
 * starts GoogleImaAdActivity for a result, and that activity's VideoView reports the tap, the
 * completion or an error. Shadows turn the provider's and the video's notify methods into
 * AdHost.heard entries and keep the loaded video in a static field. Robolectric only records
 * started activities, so startAdActivity builds the ad activity from the intent the game activity
 * started. Each test waits with settleUntilHeard for a count of heard events before its next step,
 * then compares AdHost.engine with the ordered list.
 */
package com.ixvotix.ima.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.ixvotix.core.AdHost;
import com.ixvotix.core.ZAdContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleImaVideoProviderTest.ShadowProvider.class, GoogleImaVideoProviderTest.ShadowVideo.class})
public class GoogleImaVideoProviderTest {
    // Set only by the success shadow; read only after the load has been heard.
    static GoogleImaVideo loaded;
    // Holds the ad activity built by startAdActivity, so callers can check that it is finishing.
    static Activity adActivity;

    @Implements(GoogleImaVideoProvider.class)
    public static class ShadowProvider {
        @Implementation protected void notifyInterstitialRequestSucceeded(GoogleImaVideo video) { loaded = video; AdHost.heard("loaded"); }
        @Implementation protected void notifyInterstitialRequestFailed() { AdHost.heard("failed"); }
    }

    @Implements(GoogleImaVideo.class)
    public static class ShadowVideo {
        @Implementation protected void notifyInterstitialWillBeShown() { AdHost.heard("shown"); }
        @Implementation protected void notifyInterstitialWasPressed() { AdHost.heard("pressed"); }
        @Implementation protected void notifyInterstitialWasClosed(boolean completed) { AdHost.heard("closed " + completed); }
        @Implementation protected void notifyInterstitialError() { AdHost.heard("error"); }
    }

    /** A VAST ad tag naming one video. */
    public static String adTag() throws Exception {
        // The tag goes to a temporary file and is returned as a file URI that the request reads;
        // its single MediaFile is the path the player must be given.
        File vast = File.createTempFile("vast", ".xml");
        Files.writeString(vast.toPath(), "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\"><![CDATA[file:///ads/video.mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        return vast.toURI().toString();
    }

    /** Starts the ad activity the game asked for and returns its player. */
    static VideoView startAdActivity(Activity game) {
        // Consumes the next intent the game started for a result, so each call needs a new show
        // before it.
        adActivity = Robolectric.buildActivity(GoogleImaAdActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        // The player is the first child of the content view's first child; its sibling at index 1
        // is what clickAndPlayToTheEnd taps.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) adActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("file:///ads/video.mp4", shadowOf(video).getVideoPath());
        return video;
    }

    /** In the ad activity: a tap on the ad, then the video plays to its end, which closes the activity. */
    public static void clickAndPlayToTheEnd(Activity game) {
        // The tap on the overlay sibling is recorded as pressed, before the completion.
        VideoView video = startAdActivity(game);
        ((ViewGroup) video.getParent()).getChildAt(1).performClick();
        // Robolectric does not play the file, so completion is fired through the listener the
        // activity registered.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void requestShowInTheAdActivityAndClose() throws Exception {
        Activity game = AdHost.start();
        ZAdContext.initialize();
        GoogleImaVideoProvider.create(adTag()).request();
        AdHost.settleUntilHeard(1);
        // show returns true for a loaded video; the second heard event is shown, which arrives
        // before the activity is built.
        assertTrue(loaded.show());
        AdHost.settleUntilHeard(2);
        clickAndPlayToTheEnd(game);
        // Waits for pressed and closed true, events 3 and 4.
        AdHost.settleUntilHeard(4);
        // A video that has played and closed returns false on a second show.
        assertFalse(loaded.show());
        assertEquals(List.of("loaded@game", "shown@game", "pressed@game", "closed true@game"), AdHost.engine);
    }

    /** A tag that can't be read, a second request while one is active, a cancel and a player error all fail. */
    @Test
    public void failures() throws Exception {
        Activity game = AdHost.start();
        ZAdContext.initialize();
        GoogleImaVideoProvider provider = GoogleImaVideoProvider.create("file:///no/such/tag.xml");
        // The unreadable tag fails as failed@game.
        provider.request();
        // This second request, made while the first is still active, fails first, as failed@ui,
        // ahead of the unreadable tag's failure.
        provider.request();
        AdHost.settleUntilHeard(2);
        provider = GoogleImaVideoProvider.create(adTag());
        provider.request();
        // Cancelling the active request reports failed; the request right after it loads the tag,
        // so the fourth event is loaded.
        provider.cancel();
        provider.request();
        AdHost.settleUntilHeard(4);
        loaded.show();
        AdHost.settle();
        VideoView video = startAdActivity(game);
        // An unknown player error is reported as error and finishes the ad activity, with no
        // closed event.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AdHost.settleUntilHeard(6);
        assertTrue(adActivity.isFinishing());
        assertEquals(List.of("failed@ui", "failed@game", "failed@game", "loaded@game", "shown@game", "error@game"), AdHost.engine);
    }
}
