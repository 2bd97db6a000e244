/*
 * Checks MainActivity through Page, which builds it under Robolectric and runs each job through
 * both bridges, the Capacitor plugin and the JavaScript interface. Most tests send one call to
 * both bridges and assert the same outcome twice, first for the plugin's answer and then for the
 * shell's. Activities that a call starts queue up on the shadow application. Each test pops one
 * started Intent per bridge in that same order, then checks that the queue is empty, which shows
 * that refused calls started nothing.
 */
package com.evtanor.iptvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Page page;
    /**
     * getNextStartedActivity removes and returns the oldest Intent started and not yet popped, or
     * null when none is left.
     */
    private ShadowApplication device;

    @Before
    public void start() {
        page = new Page();
        device = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startRegistersThePluginAndAddsTheShellToAConfiguredWebView() {
        WebSettings settings = page.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertNotNull(page.activity.getBridge().getPlugin("EvtaNorNative"));
        assertNotNull(page.javascriptInterface("AndroidEvtaNorShell"));
        // Masking the decor view's flags with these three checks that each one is set, whatever
        // other visibility flags are on.
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, page.activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void settingsKeepTheDeviceIdAndMergeEachWrite() throws Exception {
        // Both bridges must read back the same deviceId, so they read one stored settings object.
        JSONObject[] first = page.both("readSettings", new JSONObject());
        String deviceId = first[0].getJSONObject("value").getString("deviceId");
        assertTrue(deviceId.startsWith("MS-"));
        assertEquals(deviceId, first[1].getJSONObject("value").getString("deviceId"));

        // Items 0 to 99. After a write only 80 remain and index 79 still holds 79, so the list
        // keeps its first 80 entries; keeping the last 80 would leave 99 at index 79.
        JSONArray items = new JSONArray();
        for (int index = 0; index < 100; index++) items.put(index);
        // Writes once per bridge, plugin first. After each write, both bridges must read back that
        // write's key and plan along with the deviceId, which no write sends, so a write merges
        // into the stored settings.
        for (String bridge : new String[] {"plugin", "shell"}) {
            JSONObject options = new JSONObject().put("settings", new JSONObject()
                .put("licenseKey", "KEY-" + bridge)
                .put("subscriptionCache", new JSONObject().put("plan", bridge))
                .put("continueItems", items));
            // Page hands the plugin's result back under data and the shell's under value.
            JSONObject written = bridge.equals("plugin")
                ? page.plugin("writeSettings", options).getJSONObject("data")
                : page.shell("writeSettings", options).getJSONObject("value");
            assertTrue(written.getBoolean("ok"));
            for (JSONObject read : page.both("readSettings", new JSONObject())) {
                JSONObject stored = read.getJSONObject("value");
                assertEquals(deviceId, stored.getString("deviceId"));
                assertEquals("KEY-" + bridge, stored.getString("licenseKey"));
                assertEquals(bridge, stored.getJSONObject("subscriptionCache").getString("plan"));
                assertEquals(80, stored.getJSONArray("continueItems").length());
                assertEquals(79, stored.getJSONArray("continueItems").getInt(79));
            }
        }
    }

    @Test
    public void playVideoStartsThePlayerWithUrlTitleAndMeta() throws Exception {
        JSONObject video = new JSONObject().put("url", "http://127.0.0.1/live/1.ts").put("title", "News").put("meta", "Live");
        for (JSONObject answer : page.both("playVideo", video)) {
            assertTrue(answer.getJSONObject("value").getBoolean("ok"));
            // Pops the Intent that this bridge's call started; the plugin's comes first because
            // both() calls the plugin first.
            Intent intent = device.getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://127.0.0.1/live/1.ts", intent.getStringExtra("url"));
            assertEquals("News", intent.getStringExtra("title"));
            assertEquals("Live", intent.getStringExtra("meta"));
        }
        // A url of a single space is refused like a missing one, with the same message from each
        // bridge.
        for (JSONObject answer : page.both("playVideo", new JSONObject().put("url", " "))) {
            assertEquals(new JSONObject().put("ok", false).put("value", "Lien video indisponible.").toString(), answer.toString());
        }
        // The first loop emptied the queue, so null here means neither refused call started the
        // player.
        assertNull(device.getNextStartedActivity());
    }

    @Test
    public void openExternalViewsTheUrl() throws Exception {
        for (JSONObject answer : page.both("openExternal", new JSONObject().put("url", "https://example.org/app.apk"))) {
            assertTrue(answer.getJSONObject("value").getBoolean("ok"));
            Intent intent = device.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://example.org/app.apk", intent.getDataString());
        }
        // An empty url is refused the same way, and the null check below shows no intent was
        // started.
        for (JSONObject answer : page.both("openExternal", new JSONObject().put("url", ""))) {
            assertEquals(new JSONObject().put("ok", false).put("value", "Lien de telechargement indisponible.").toString(), answer.toString());
        }
        assertNull(device.getNextStartedActivity());
    }
}
