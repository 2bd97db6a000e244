/*
 * Builds PlayerActivity directly from Intents shaped like the ones the bridges start. It checks
 * the label, the media item the player loads, how the player follows the activity's lifecycle, and
 * the toasts shown for a failing stream and for a missing url.
 */
package com.evtanor.iptvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static Intent video(String url, String title, String meta) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
            .putExtra("url", url).putExtra("title", title).putExtra("meta", meta);
    }

    /**
     * Reads the uri of the player's current item, so it needs an item to be loaded.
     */
    private static String playing(PlayerActivity activity) {
        return Page.playerView(activity).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void playsTheUrlSwitchesOnANewIntentPausesAndReleases() {
        ActivityController<PlayerActivity> controller =
            Robolectric.buildActivity(PlayerActivity.class, video("http://127.0.0.1/live/1.ts", " News ", "Live")).setup();
        PlayerActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("News  |  Live", Page.label(activity).getText().toString());
        assertEquals("http://127.0.0.1/live/1.ts", playing(activity));
        assertTrue(Page.playerView(activity).getPlayer().getPlayWhenReady());

        // A new Intent replaces the playing item, and with an empty title and no meta the label
        // falls back to Lecture.
        controller.newIntent(video("http://127.0.0.1/live/2.ts", "", null));
        assertEquals("Lecture", Page.label(activity).getText().toString());
        assertEquals("http://127.0.0.1/live/2.ts", playing(activity));

        ExoPlayer player = (ExoPlayer) Page.playerView(activity).getPlayer();
        // Pausing clears playWhenReady and resuming sets it again; destroying detaches the player
        // from the view and releases it.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
        assertNull(Page.playerView(activity).getPlayer());
        assertTrue(player.isReleased());
    }

    @Test
    public void aPlaybackErrorShowsAToast() throws Exception {
        // The loop idles the main looper in 100 ms steps until the player reports an error for
        // this address or 30 seconds pass; the toast then names an IO error code.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, video("http://127.0.0.1:1/none.ts", "News", "")).setup().get();
        Player player = Page.playerView(activity).getPlayer();
        long deadline = System.currentTimeMillis() + 30000;
        while (player.getPlayerError() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lecture impossible: ERROR_CODE_IO_"));
    }

    @Test
    public void noUrlShowsAToastAndFinishes() {
        // A null url finishes the activity during setup and shows the same message the bridges
        // give.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, video(null, "News", "Live")).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Lien video indisponible.", ShadowToast.getTextOfLatestToast());
    }
}
