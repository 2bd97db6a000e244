/*
 * Hosts the web app in a full-screen WebView and adds a JavaScript bridge through which the page
 * can store settings, make HTTP requests outside the browser, fetch M3U playlists and Xtream API
 * data, and launch native video playback or external links. Each bridge call carries a callback
 * id, and its result goes back through resolve or reject to safeResolve, which calls a global page
 * function on the UI thread. Network calls run on a thread pool, pass through openConnection and
 * readConnection, follow redirects by hand up to five times, and are wrapped in an ok/status/data
 * envelope. All settings are one JSON string in private shared preferences.
 */
package com.evtanor.iptvplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate because the Capacitor bridge is built
        // there and only picks up plugins registered by then.
        registerPlugin(EvtaNorNativePlugin.class);
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(true);
        // The bridge's WebView only exists once super.onCreate has run, so its settings and the
        // interface are applied here.
        WebView webView = getBridge().getWebView();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page reaches the shell as window.AndroidEvtaNorShell, and only methods marked
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(new EvtaNorShell(this, webView), "AndroidEvtaNorShell");
        enableImmersiveMode();
    }

    @Override
    public void onResume() {
        // The system can clear the immersive flags while the activity is away, for example behind
        // the player, so they are applied again on each resume.
        super.onResume();
        enableImmersiveMode();
    }

    private void enableImmersiveMode() {
        // With IMMERSIVE_STICKY, a swipe shows the bars for a moment and then hides them again.
        // The LAYOUT flags lay the content out as if the bars were absent, so it does not jump
        // when they appear.
        getWindow().getDecorView().setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Bridge object whose public methods are called from a WebView background thread, not the UI
     * thread. For that reason every reply is posted back through safeResolve.
     */
    private static final class EvtaNorShell {
        private static final String PREFS_NAME = "media_social_iptv_player";
        private static final String SETTINGS_KEY = "client_settings";
        private static final int TIMEOUT_MS = 15000;

        private final Context context;
        private final WebView webView;
        private final ExecutorService executor = Executors.newCachedThreadPool();

        EvtaNorShell(Context context, WebView webView) {
            // The application context keeps the shell from holding on to the activity, which is
            // why every startActivity call here needs FLAG_ACTIVITY_NEW_TASK.
            this.context = context.getApplicationContext();
            this.webView = webView;
        }

        @JavascriptInterface
        public void readSettings(String callbackId) {
            // Runs at once on the bridge thread, and on first use it also creates and saves the
            // deviceId.
            resolve(callbackId, readStoredSettings());
        }

        @JavascriptInterface
        public void writeSettings(String payload, String callbackId) {
            try {
                JSONObject current = readStoredSettings();
                JSONObject input = parseObject(payload);
                // Merges the payload into the stored settings: only deviceId, licenseKey,
                // subscriptionCache and continueItems are taken, and only when present. For
                // example, stored {deviceId:"MS-a", licenseKey:"K"} plus payload {licenseKey:"L"}
                // gives {deviceId:"MS-a", licenseKey:"L"}.
                JSONObject next = new JSONObject(current.toString());
                copyString(input, next, "deviceId");
                copyString(input, next, "licenseKey");
                if (input.has("subscriptionCache")) {
                    JSONObject cache = input.optJSONObject("subscriptionCache");
                    // A subscriptionCache that is present but not an object, such as null or a
                    // string, is saved as an empty object.
                    next.put("subscriptionCache", cache != null ? cache : new JSONObject());
                }
                if (input.has("continueItems")) {
                    JSONArray items = input.optJSONArray("continueItems");
                    // Keeps only the first 80 entries, so a list of 100 saves indices 0 to 79. A
                    // non-array value becomes an empty array.
                    next.put("continueItems", items != null ? trimArray(items, 80) : new JSONArray());
                }
                // apply writes to disk in the background, but SharedPreferences updates its
                // in-memory copy at once, so a following readSettings already sees the new value.
                prefs().edit().putString(SETTINGS_KEY, next.toString()).apply();
                resolve(callbackId, new JSONObject().put("ok", true));
            } catch (Exception error) {
                // A payload that is not a JSON object ends up here, and nothing is written.
                reject(callbackId, error.getMessage());
            }
        }

        @JavascriptInterface
        public void licenseRequest(String path, String payload, String callbackId) {
            // Runs on the pool so the bridge thread is not blocked. The reply arrives later
            // through the callback id.
            executor.execute(() -> {
                try {
                    // Trailing slashes are stripped so that joining with normalizeApiPath gives
                    // exactly one slash between base and path.
                    String apiBase = stripTrailingSlash("https://iptv.backend.example/api/public");
                    // A missing base resolves rather than rejects, with ok false and status 0, so
                    // the page handles it like a failed HTTP call.
                    if (apiBase.isEmpty()) {
                        JSONObject body = new JSONObject()
                            .put("error", "missing_config")
                            .put("message", "Configuration serveur manquante.");
                        resolve(callbackId, responseEnvelope(false, 0, body));
                        return;
                    }

                    // Only this backend call sends the x-api-key header. A path "license/check"
                    // becomes base + "/license/check".
                    FetchResult result = postJson(apiBase + normalizeApiPath(path), payload, true, 0);
                    // Non-2xx replies still resolve. The envelope's ok reflects the HTTP status,
                    // and the body goes through parseJson.
                    resolve(callbackId, responseEnvelope(result.ok(), result.statusCode, parseJson(result.body)));
                } catch (Exception error) {
                    // Transport failures such as a timeout, unknown host or malformed URL resolve
                    // with status 0 and error "network_error".
                    resolveErrorResponse(callbackId, "network_error", error.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void iptvRequest(String payload, String callbackId) {
            executor.execute(() -> {
                try {
                    JSONObject input = parseObject(payload);
                    String kind = input.optString("kind");

                    if ("m3u".equals(kind)) {
                        FetchResult result = fetchText(input.optString("url"), false, 0);
                        JSONObject body = new JSONObject().put("items", parseM3u(result.body));
                        // On success data is {items:[...]}; otherwise the M3U result is dropped
                        // and the error body is normalised instead.
                        resolve(callbackId, responseEnvelope(result.ok(), result.statusCode, result.ok() ? body : normalizeIptvErrorData(parseJson(result.body), result.statusCode)));
                        return;
                    }

                    if ("xtream".equals(kind)) {
                        String requestUrl = buildXtreamUrl(input);
                        // Xtream replies are JSON, so the accept header asks for JSON first.
                        FetchResult result = fetchText(requestUrl, true, 0);
                        Object data = parseJson(result.body);
                        resolve(callbackId, responseEnvelope(result.ok(), result.statusCode, result.ok() ? data : normalizeIptvErrorData(data, result.statusCode)));
                        return;
                    }

                    // An unknown kind gets a locally made 400 without any request being sent.
                    resolve(callbackId, responseEnvelope(false, 400, new JSONObject().put("message", "Requete IPTV inconnue.")));
                } catch (Exception error) {
                    // No error code is added, so the body carries only the message, such as the
                    // incomplete-parameters message from buildXtreamUrl.
                    resolveErrorResponse(callbackId, "", error.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void playVideo(String payload, String callbackId) {
            try {
                JSONObject input = parseObject(payload);
                String url = input.optString("url");
                // A blank URL is rejected, but a non-blank URL is passed on untrimmed.
                if (url.trim().isEmpty()) {
                    reject(callbackId, "Lien video indisponible.");
                    return;
                }

                Intent intent = new Intent(context, PlayerActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", input.optString("title", "Lecture"));
                intent.putExtra("meta", input.optString("meta", ""));
                // NEW_TASK is needed with an application context. SINGLE_TOP with CLEAR_TOP clears
                // anything above an existing PlayerActivity in the task, so that instance receives
                // the intent instead of another being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // Resolves once the start is requested, not when playback begins.
                resolve(callbackId, new JSONObject().put("ok", true));
            } catch (Exception error) {
                reject(callbackId, error.getMessage());
            }
        }

        @JavascriptInterface
        public void httpRequest(String url, String callbackId) {
            executor.execute(() -> {
                try {
                    // A plain GET without the API key. A non-JSON body comes back wrapped as
                    // {message: text}.
                    FetchResult result = fetchText(url, false, 0);
                    resolve(callbackId, responseEnvelope(result.ok(), result.statusCode, parseJson(result.body)));
                } catch (Exception error) {
                    resolveErrorResponse(callbackId, "network_error", error.getMessage());
                }
            });
        }

        @JavascriptInterface
        public void openExternal(String rawUrl, String callbackId) {
            try {
                String url = (rawUrl == null ? "" : rawUrl).trim();
                if (url.isEmpty()) {
                    reject(callbackId, "Lien de telechargement indisponible.");
                    return;
                }

                // ACTION_VIEW lets the system choose the handling app. If none exists,
                // startActivity throws, and the catch below rejects.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                resolve(callbackId, new JSONObject().put("ok", true));
            } catch (Exception error) {
                reject(callbackId, error.getMessage());
            }
        }

        /**
         * Android caches the preferences instance per name, so looking it up on each call is
         * cheap.
         */
        private SharedPreferences prefs() {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        /**
         * A missing or empty value gives {}. When deviceId is absent, "MS-" plus a random UUID is
         * created and saved, so later reads return the same id. Unparseable stored JSON yields {}
         * without a deviceId, and nothing is written.
         */
        private JSONObject readStoredSettings() {
            try {
                String raw = prefs().getString(SETTINGS_KEY, "");
                JSONObject settings = raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                if (settings.optString("deviceId").isEmpty()) {
                    settings.put("deviceId", "MS-" + UUID.randomUUID());
                    prefs().edit().putString(SETTINGS_KEY, settings.toString()).apply();
                }
                return settings;
            } catch (Exception error) {
                return new JSONObject();
            }
        }

        private FetchResult postJson(String requestUrl, String body, boolean includeApiKey, int redirects) throws Exception {
            HttpURLConnection connection = openConnection(requestUrl, "POST", includeApiKey);
            // A null body is sent as "{}".
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("content-type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }

            FetchResult result = readConnection(connection);
            // The first call has redirects 0 and recursion continues while redirects < 5, so at
            // most five extra hops are made. The same body is POSTed again to each new location.
            if (isRedirect(result.statusCode) && result.location != null && redirects < 5) {
                return postJson(resolveRedirect(requestUrl, result.location), body, includeApiKey, redirects + 1);
            }
            return result;
        }

        private FetchResult fetchText(String requestUrl, boolean acceptJson, int redirects) throws Exception {
            HttpURLConnection connection = openConnection(requestUrl, "GET", false);
            if (acceptJson) {
                connection.setRequestProperty("accept", "application/json,text/plain,*/*");
            } else {
                connection.setRequestProperty("accept", "text/plain,*/*");
            }

            FetchResult result = readConnection(connection);
            // Same redirect limit as postJson. The accept header is kept on every hop.
            if (isRedirect(result.statusCode) && result.location != null && redirects < 5) {
                return fetchText(resolveRedirect(requestUrl, result.location), acceptJson, redirects + 1);
            }
            return result;
        }

        private HttpURLConnection openConnection(String requestUrl, String method, boolean includeApiKey) throws Exception {
            URL url = new URL(requestUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // HttpURLConnection does not follow redirects that switch protocol, such as http to
            // https. Those come back as 3xx with a Location header and are handled by the manual
            // loop in postJson and fetchText.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("user-agent", "Media Social IPTV Player Android/1.0.14");
            if (includeApiKey) {
                // The header is added only when includeApiKey is set.
                connection.setRequestProperty("x-api-key", "YOUR_API_KEY");
            }
            return connection;
        }

        private FetchResult readConnection(HttpURLConnection connection) throws Exception {
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Statuses from 200 to 399 are read from the normal stream and others from the error
            // stream, which may be null and then reads as "".
            String body = readStream(status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            return new FetchResult(status, body, location);
        }

        private String resolveRedirect(String currentUrl, String location) throws Exception {
            return new URL(new URL(currentUrl), location).toString();
        }

        private String readStream(InputStream stream) throws Exception {
            if (stream == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            }
            // Line endings become "\n", and the final trim removes the trailing newline.
            return builder.toString().trim();
        }

        private String buildXtreamUrl(JSONObject input) throws Exception {
            String server = normalizeServer(input.optString("server"));
            String username = input.optString("username");
            String password = input.optString("password");
            String action = input.optString("action");
            if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
                // iptvRequest's catch turns this into a resolved envelope carrying this message.
                throw new Exception("Parametres Xtream incomplets.");
            }

            StringBuilder builder = new StringBuilder(server)
                .append("/player_api.php?username=")
                .append(urlEncode(username))
                .append("&password=")
                .append(urlEncode(password));
            if (!action.isEmpty()) {
                builder.append("&action=").append(urlEncode(action));
            }

            JSONObject params = input.optJSONObject("params");
            if (params != null) {
                JSONArray names = params.names();
                if (names != null) {
                    // Extra params are appended in the order names() returns, and entries with an
                    // empty value are skipped.
                    for (int index = 0; index < names.length(); index += 1) {
                        String name = names.optString(index);
                        String value = params.optString(name);
                        if (!value.isEmpty()) {
                            builder.append('&').append(urlEncode(name)).append('=').append(urlEncode(value));
                        }
                    }
                }
            }
            return builder.toString();
        }

        /**
         * Each #EXTINF line opens a pending entry, which is paired with the next non-empty line
         * that does not start with '#'. Other tags in between are skipped, URL lines with no
         * pending entry are ignored, and a second #EXTINF replaces the first. A null text becomes
         * the single line "null" and yields no items.
         */
        private JSONArray parseM3u(String text) {
            JSONArray items = new JSONArray();
            String[] lines = String.valueOf(text).split("\\r?\\n");
            JSONObject pending = null;
            for (String rawLine : lines) {
                String line = rawLine.trim();
                try {
                    if (line.startsWith("#EXTINF")) {
                        pending = new JSONObject()
                            .put("name", readM3uName(line))
                            .put("group", readM3uAttr(line, "group-title"))
                            .put("logo", readM3uAttr(line, "tvg-logo"))
                            .put("tvgId", readM3uAttr(line, "tvg-id"));
                    } else if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                        // An empty group is stored as "Sans categorie" under both category and
                        // group.
                        String group = pending.optString("group").isEmpty() ? "Sans categorie" : pending.optString("group");
                        // The id joins the item's position and name, so the third kept item named
                        // News gets "2-News".
                        items.put(new JSONObject()
                            .put("id", items.length() + "-" + pending.optString("name"))
                            .put("name", pending.optString("name"))
                            .put("category", group)
                            .put("group", group)
                            .put("logo", pending.optString("logo"))
                            .put("tvgId", pending.optString("tvgId"))
                            .put("url", line)
                            .put("type", "live")
                            .put("source", "m3u"));
                        // Cleared so a second URL line cannot reuse the same metadata.
                        pending = null;
                    }
                } catch (Exception ignored) {
                }
            }
            return items;
        }

        private String readM3uName(String line) {
            int comma = line.indexOf(',');
            // Takes the text after the first comma in the line: `#EXTINF:-1 tvg-id="x",News HD`
            // gives "News HD". With no comma, or a comma as the last character, the name is "Sans
            // nom".
            return comma >= 0 && comma < line.length() - 1 ? line.substring(comma + 1).trim() : "Sans nom";
        }

        private String readM3uAttr(String line, String key) {
            // Matching ignores case and takes the first quoted value only, so an unquoted
            // attribute gives "".
            Matcher matcher = Pattern.compile(key + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(line);
            return matcher.find() ? matcher.group(1).trim() : "";
        }

        /**
         * A null data is stored as JSONObject.NULL so the data key is always present.
         */
        private JSONObject responseEnvelope(boolean ok, int status, Object data) throws Exception {
            return new JSONObject()
                .put("ok", ok)
                .put("status", status)
                .put("data", data == null ? JSONObject.NULL : data);
        }

        private void resolveErrorResponse(String callbackId, String error, String message) {
            try {
                JSONObject body = new JSONObject().put("message", message == null ? "Erreur reseau." : message);
                if (!error.isEmpty()) {
                    body.put("error", error);
                }
                resolve(callbackId, responseEnvelope(false, 0, body));
            } catch (Exception ignored) {
                // Only reached if building the envelope fails, and then the page gets a rejection
                // instead.
                reject(callbackId, message);
            }
        }

        /**
         * Changes the given object in place. For example, {"error":"Forbidden"} with status 403
         * becomes {"error":"Forbidden","message":"Forbidden","status":403}. Non-objects such as
         * arrays are replaced by {status, message: their text}.
         */
        private Object normalizeIptvErrorData(Object data, int status) throws Exception {
            if (data instanceof JSONObject) {
                JSONObject body = (JSONObject) data;
                if (!body.has("message")) {
                    body.put("message", body.optString("error", "HTTP " + status));
                }
                body.put("status", status);
                return body;
            }
            return new JSONObject()
                .put("status", status)
                .put("message", String.valueOf(data == null ? "HTTP " + status : data));
        }

        /**
         * Empty text gives {}. Only the first character decides whether the text is parsed as an
         * array or an object. Text that fails to parse, or plain text such as "Unauthorized",
         * comes back as {"message":"Unauthorized"}.
         */
        private Object parseJson(String text) {
            String value = (text == null ? "" : text).trim();
            if (value.isEmpty()) {
                return new JSONObject();
            }
            try {
                if (value.startsWith("[")) {
                    return new JSONArray(value);
                }
                if (value.startsWith("{")) {
                    return new JSONObject(value);
                }
            } catch (Exception ignored) {
            }
            try {
                return new JSONObject().put("message", value);
            } catch (Exception ignored) {
                return JSONObject.NULL;
            }
        }

        private JSONObject parseObject(String text) throws Exception {
            String value = (text == null ? "{}" : text).trim();
            // Null or blank text gives {}; anything else must be a JSON object or this throws.
            return value.isEmpty() ? new JSONObject() : new JSONObject(value);
        }

        private void copyString(JSONObject source, JSONObject target, String key) throws Exception {
            if (source.has(key)) {
                target.put(key, source.optString(key));
            }
        }

        private JSONArray trimArray(JSONArray source, int max) throws Exception {
            JSONArray target = new JSONArray();
            for (int index = 0; index < source.length() && index < max; index += 1) {
                target.put(source.get(index));
            }
            return target;
        }

        /**
         * " a/b " becomes "/a/b", and null becomes "/".
         */
        private String normalizeApiPath(String path) {
            String value = (path == null ? "" : path).trim();
            return value.startsWith("/") ? value : "/" + value;
        }

        private String normalizeServer(String rawServer) throws Exception {
            String value = (rawServer == null ? "" : rawServer).trim();
            if (value.isEmpty()) {
                return "";
            }
            if (!value.toLowerCase(Locale.ROOT).startsWith("http://") && !value.toLowerCase(Locale.ROOT).startsWith("https://")) {
                value = "http://" + value;
            }
            URL url = new URL(value);
            String path = url.getPath().replaceAll("/(?:player_api|panel_api|get)\\.php$", "").replaceAll("/+$", "");
            // getPort returns -1 when the URL has no port, and then no port is written.
            String port = url.getPort() >= 0 ? ":" + url.getPort() : "";
            return url.getProtocol() + "://" + url.getHost() + port + path;
        }

        private String stripTrailingSlash(String value) {
            return (value == null ? "" : value).replaceAll("/+$", "");
        }

        private String urlEncode(String value) throws Exception {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        }

        private void resolve(String callbackId, Object value) {
            try {
                // The page always receives {ok, value} or {ok, error}. If building this payload
                // fails, it falls back to reject.
                safeResolve(callbackId, new JSONObject().put("ok", true).put("value", value));
            } catch (Exception error) {
                reject(callbackId, error.getMessage());
            }
        }

        private void reject(String callbackId, String error) {
            try {
                // A null error removes the key, leaving just {ok:false}. Failures are swallowed
                // because there is no other channel left to report them.
                safeResolve(callbackId, new JSONObject().put("ok", false).put("error", error));
            } catch (Exception ignored) {
            }
        }

        // Hands the result to the page's pending callback on the UI thread.
        private void safeResolve(String callbackId, JSONObject payload) {
            // The callback id is quoted as a JS string, and the payload's JSON text is a valid JS
            // object literal. The && guard skips the call when the page has not defined the
            // resolver.
            String script = "window.__evtaNorAndroidResolve && window.__evtaNorAndroidResolve("
                + JSONObject.quote(callbackId)
                + "," + payload + ")";
            // evaluateJavascript must run on the UI thread, while callers here run on bridge or
            // pool threads.
            webView.post(() -> webView.evaluateJavascript(script, null));
        }

        private boolean isRedirect(int status) {
            // Covers 301, 302, 303, 307 and 308. Other 3xx codes are returned as they are.
            return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
        }
    }

    /**
     * Immutable result of one HTTP exchange. location is the raw Location header and may be null
     * or relative.
     */
    private static final class FetchResult {
        final int statusCode;
        final String body;
        final String location;

        FetchResult(int statusCode, String body, String location) {
            this.statusCode = statusCode;
            this.body = body;
            this.location = location;
        }

        boolean ok() {
            // Only 2xx counts as success, so a 3xx still left after the redirect limit counts as a
            // failure.
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
