package com.evtanor.iptvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.Player;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the app under Robolectric and makes the web page's calls from the file named by
 * -Dcalls, one per line ("method {options}"), through both bridges. Not a test: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] call = line.trim().split(" ", 2);
            JSONObject options = new JSONObject(call.length > 1 ? call[1] : "{}");
            JSONObject plugin = page.plugin(call[0], options);
            System.out.println("plugin " + call[0] + ": " + (plugin.has("data") ? plugin.get("data") : plugin.opt("error")));
            show(device.getNextStartedActivity());
            System.out.println("shell " + call[0] + ": " + page.shell(call[0], options));
            show(device.getNextStartedActivity());
        }
    }

    /** What Android does with an activity that a call started: the player plays, another app views. */
    private static void show(Intent intent) {
        if (intent == null) return;
        if (intent.getComponent() == null) {
            System.out.println("  started " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Player exo = Page.playerView(player).getPlayer();
        System.out.println("  player \"" + Page.label(player).getText() + "\" "
            + exo.getCurrentMediaItem().localConfiguration.uri + " state=" + new String[] {"", "IDLE", "BUFFERING", "READY", "ENDED"}[exo.getPlaybackState()]
            + " playWhenReady=" + exo.getPlayWhenReady());
    }
}
