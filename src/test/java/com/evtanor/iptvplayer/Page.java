/*
 * Drives MainActivity the way its web page would. The constructor builds the activity. plugin
 * posts a Capacitor message to the androidBridge interface, shell calls the AndroidEvtaNorShell
 * method by reflection, and each then waits in answer for the script that carries the reply. A
 * counter shared by both gives every call its own callback id, which answer uses to pick out this
 * call's reply. both runs one call through each bridge, plugin first, and reduces the two replies
 * to one {ok, value} form.
 */
package com.evtanor.iptvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part, and the device's: starts MainActivity and calls each job through
 * Capacitor's bridge (EvtaNorNative) and through AndroidEvtaNorShell, waiting for the answers.
 */
final class Page {
    /** The options that AndroidEvtaNorShell takes as its string arguments, "" for all of them. */
    private static final Map<String, String[]> SHELL_ARGUMENTS = Map.of(
        "readSettings", new String[] {},
        "writeSettings", new String[] {"settings"},
        "licenseRequest", new String[] {"path", "body"},
        "iptvRequest", new String[] {"request"},
        "httpRequest", new String[] {"url"},
        "playVideo", new String[] {""},
        "openExternal", new String[] {"url"}
    );

    final MainActivity activity;
    final WebView webView;
    /**
     * Counts calls across both bridges, so callback ids never repeat: plugin-1, then shell-2.
     */
    private int calls;

    Page() {
        // Sets the WebView package that Robolectric's shadow reports, before the activity is
        // built, for startup code that reads it.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup takes the activity through create, start and resume, so its bridge and WebView
        // exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    Object javascriptInterface(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    /** EvtaNorNative.method(options): what Capacitor hands to window.Capacitor.fromNative. */
    JSONObject plugin(String method, JSONObject options) throws Exception {
        String callbackId = "plugin-" + ++calls;
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "EvtaNorNative")
            .put("methodName", method)
            .put("options", options);
        Object bridge = javascriptInterface("androidBridge");
        // The interface is only known as Object here, so postMessage is found and invoked by
        // reflection with the message as JSON text.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        // The mark, such as "callbackId":"plugin-1", makes sure the evaluated script answers this
        // call and not an earlier one.
        return answer("window.Capacitor.fromNative(", "\"callbackId\":" + JSONObject.quote(callbackId));
    }

    /** AndroidEvtaNorShell.method(arguments.., callbackId): what __evtaNorAndroidResolve receives. */
    JSONObject shell(String method, JSONObject options) throws Exception {
        String callbackId = "shell-" + ++calls;
        String[] names = SHELL_ARGUMENTS.get(method);
        // One slot per named option plus the callback id last; licenseRequest, for example, gets
        // path, body and callbackId.
        Object[] arguments = new Object[names.length + 1];
        for (int index = 0; index < names.length; index++) {
            // An empty name passes the whole options object. An absent option passes null, and any
            // other value passes its toString, so nested objects arrive as JSON text.
            Object value = names[index].isEmpty() ? options : options.opt(names[index]);
            arguments[index] = value == null ? null : value.toString();
        }
        arguments[names.length] = callbackId;
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Object shell = javascriptInterface("AndroidEvtaNorShell");
        // getMethod needs a public method taking exactly that many Strings; setAccessible lets
        // invoke reach it even when its class is not public.
        Method call = shell.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(shell, arguments);
        // The prefix already holds the callback id, so the mark can be empty.
        return answer("window.__evtaNorAndroidResolve(" + JSONObject.quote(callbackId) + ",", "");
    }

    /** Both bridges' answers as {ok, value}: the plugin's data or error message, the shell's value or error. */
    JSONObject[] both(String method, JSONObject options) throws Exception {
        JSONObject plugin = plugin(method, options);
        JSONObject shell = shell(method, options);
        // A plugin reply carries success with data or error.message, and a shell reply carries ok
        // with value or error.
        boolean ok = plugin.getBoolean("success");
        return new JSONObject[] {
            new JSONObject().put("ok", ok).put("value", ok ? plugin.opt("data") : plugin.getJSONObject("error").opt("message")),
            new JSONObject().put("ok", shell.getBoolean("ok")).put("value", shell.has("value") ? shell.get("value") : shell.opt("error"))
        };
    }

    /** The PlayerView and the label that PlayerActivity puts in its content view. */
    static PlayerView playerView(PlayerActivity player) {
        return (PlayerView) content(player).getChildAt(0);
    }

    static TextView label(PlayerActivity player) {
        return (TextView) content(player).getChildAt(1);
    }

    /**
     * The content frame's first child is the view PlayerActivity set. playerView expects the
     * PlayerView at index 0, label expects the TextView at index 1, and the casts throw
     * ClassCastException for any other order.
     */
    private static ViewGroup content(PlayerActivity player) {
        return (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    private JSONObject answer(String prefix, String mark) throws Exception {
        // Polls for up to 30 seconds. Each round runs 10 ms of queued main-looper work, then
        // sleeps 10 ms of real time so background threads can progress.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Only the most recently evaluated script is inspected.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            int start = script == null ? -1 : script.indexOf(prefix);
            if (start >= 0 && script.contains(mark)) {
                // Skips the prefix and drops the final character, the call's closing parenthesis,
                // leaving the reply's JSON.
                return new JSONObject(script.substring(start + prefix.length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + prefix);
    }
}
