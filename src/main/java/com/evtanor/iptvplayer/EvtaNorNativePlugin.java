/*
 * Bridges a web layer to native Android: persists a JSON settings blob in SharedPreferences, runs
 * HTTP calls for a license API, IPTV sources and arbitrary URLs, and launches video playback or
 * external viewers. Network methods hand work to a cached thread pool and resolve through
 * resolveCall on the UI thread. Every network reply is wrapped by responseEnvelope as {ok, status,
 * data}, so callers branch on ok rather than on rejection. postJson and fetchText share
 * openConnection and readConnection and follow redirects by re-issuing the request. Settings
 * writes merge a patch into the stored object, never replacing it wholesale.
 */
package com.evtanor.iptvplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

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

@CapacitorPlugin(name = "EvtaNorNative")
public class EvtaNorNativePlugin extends Plugin {
    /**
     * SharedPreferences file name; the whole settings object lives as one JSON string under
     * SETTINGS_KEY in this file.
     */
    private static final String PREFS_NAME = "media_social_iptv_player";
    private static final String SETTINGS_KEY = "client_settings";
    /**
     * Applied to both connect and read, so one slow request can block a pool thread for up to 15
     * seconds per phase and per redirect hop.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Unbounded cached pool: each concurrent request gets its own thread, and idle threads are
     * reused.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @PluginMethod
    public void readSettings(PluginCall call) {
        // Runs on the calling thread; the read may also create and persist a deviceId on first
        // use.
        call.resolve(readStoredSettings());
    }

    @PluginMethod
    public void writeSettings(PluginCall call) {
        // Merge only the keys present in the patch; any other stored keys survive untouched.
        try {
            JSObject current = readStoredSettings();
            JSObject patch = call.getObject("settings");
            if (patch == null) patch = new JSObject();

            // Copies current through its JSON string so edits to next do not touch the object just
            // read.
            JSObject next = new JSObject(current.toString());
            copyString(patch, next, "deviceId");
            copyString(patch, next, "licenseKey");
            // A key present but not an object, such as null or a string, resets the cache to an
            // empty object rather than keeping the old one.
            if (patch.has("subscriptionCache")) {
                JSONObject value = patch.optJSONObject("subscriptionCache");
                next.put("subscriptionCache", value == null ? new JSONObject() : value);
            }
            if (patch.has("continueItems")) {
                JSONArray value = patch.optJSONArray("continueItems");
                // Keeps only the first 80 entries; a non-array value clears the list.
                next.put("continueItems", value == null ? new JSONArray() : trimArray(value, 80));
            }
            // apply() writes asynchronously, so the call resolves before the data reaches disk.
            prefs().edit().putString(SETTINGS_KEY, next.toString()).apply();
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception error) {
            call.reject(error.getMessage());
        }
    }

    @PluginMethod
    public void licenseRequest(PluginCall call) {
        String path = call.getString("path");
        JSObject body = call.getObject("body");
        // Network I/O cannot run on the thread Capacitor calls plugin methods on, so the work
        // moves to the pool and results come back through resolveCall.
        executor.execute(() -> {
            try {
                String apiBase = stripTrailingSlash("https://license.example/api/public");
                if (apiBase.isEmpty()) {
                    resolveCall(call, responseEnvelope(false, 0, new JSObject()
                        .put("error", "missing_config")
                        .put("message", "Configuration serveur manquante.")));
                    return;
                }

                // A missing path becomes "/", and a missing body is sent as "{}"; the request
                // carries the x-api-key header.
                FetchResult result = postJson(
                    apiBase + normalizeApiPath(path),
                    body == null ? "{}" : body.toString(),
                    true,
                    0
                );
                // Non-2xx replies still resolve with ok false; only exceptions, such as a timeout
                // or a bad URL, go to resolveErrorResponse.
                resolveCall(call, responseEnvelope(
                    result.ok(),
                    result.statusCode,
                    parseJson(result.body)
                ));
            } catch (Exception error) {
                resolveErrorResponse(call, "network_error", error.getMessage());
            }
        });
    }

    @PluginMethod
    public void iptvRequest(PluginCall call) {
        JSObject request = call.getObject("request");
        // Substitutes an empty object so optString calls below return "" instead of failing; the
        // copy into a final local lets the lambda capture it.
        if (request == null) request = new JSObject();
        JSObject finalRequest = request;
        executor.execute(() -> {
            try {
                String kind = finalRequest.optString("kind");
                if ("m3u".equals(kind)) {
                    FetchResult result = fetchText(finalRequest.optString("url"), false, 0);
                    // Parses the body even on failure, but the items are used only when the status
                    // is 2xx.
                    JSArray items = parseM3u(result.body);
                    resolveCall(call, responseEnvelope(
                        result.ok(),
                        result.statusCode,
                        result.ok() ? new JSObject().put("items", items) : normalizeIptvErrorData(parseJson(result.body), result.statusCode)
                    ));
                    return;
                }
                if ("xtream".equals(kind)) {
                    // buildXtreamUrl throws on missing credentials, which lands in the catch and
                    // resolves with ok false, status 0.
                    FetchResult result = fetchText(buildXtreamUrl(finalRequest), true, 0);
                    Object parsed = parseJson(result.body);
                    resolveCall(call, responseEnvelope(
                        result.ok(),
                        result.statusCode,
                        result.ok() ? parsed : normalizeIptvErrorData(parsed, result.statusCode)
                    ));
                    return;
                }
                // Any kind other than "m3u" or "xtream", including a missing one, yields status
                // 400 without touching the network.
                resolveCall(call, responseEnvelope(false, 400, new JSObject().put("message", "Requete IPTV inconnue.")));
            } catch (Exception error) {
                // Passes an empty error code, so unlike other network failures the data has a
                // message but no "error" key.
                resolveErrorResponse(call, "", error.getMessage());
            }
        });
    }

    @PluginMethod
    public void playVideo(PluginCall call) {
        String url = call.getString("url", "");
        if (url.trim().isEmpty()) {
            call.reject("Lien video indisponible.");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", call.getString("title", "Lecture"));
        intent.putExtra("meta", call.getString("meta", ""));
        // NEW_TASK is needed because the plugin context may not be an activity; CLEAR_TOP with
        // SINGLE_TOP reuses a running PlayerActivity, which then receives the new stream through
        // onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
        // Resolves as soon as the activity is requested, not when playback starts; playback errors
        // surface only as a toast in PlayerActivity.
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void httpRequest(PluginCall call) {
        String target = call.getString("url", "");
        executor.execute(() -> {
            try {
                // Plain GET without the API key; the body is parsed as JSON when it looks like
                // JSON, otherwise wrapped as {message: text}.
                FetchResult result = fetchText(target, false, 0);
                resolveCall(call, responseEnvelope(result.ok(), result.statusCode, parseJson(result.body)));
            } catch (Exception error) {
                resolveErrorResponse(call, "network_error", error.getMessage());
            }
        });
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        if (url.trim().isEmpty()) {
            call.reject("Lien de telechargement indisponible.");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Throws when no installed app can handle the URI, which turns into a rejection below.
            getContext().startActivity(intent);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception error) {
            call.reject(error.getMessage());
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored object, generating an "MS-" prefixed random UUID as deviceId when missing
     * or empty and saving it at once, so the ID stays stable across later reads.
     */
    private JSObject readStoredSettings() {
        try {
            String raw = prefs().getString(SETTINGS_KEY, "");
            JSObject settings = raw == null || raw.isEmpty() ? new JSObject() : new JSObject(raw);
            if (settings.optString("deviceId").isEmpty()) {
                settings.put("deviceId", "MS-" + UUID.randomUUID());
                prefs().edit().putString(SETTINGS_KEY, settings.toString()).apply();
            }
            return settings;
        } catch (Exception ignored) {
            return new JSObject();
        }
    }

    /**
     * Sends body as UTF-8 JSON; redirectCount starts at 0 and each hop adds one, so at most 5
     * redirects are followed before the redirect response itself is returned.
     */
    private FetchResult postJson(String url, String body, boolean withApiKey, int redirectCount) throws Exception {
        HttpURLConnection connection = openConnection(url, "POST", withApiKey);
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("content-type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
        FetchResult result = readConnection(connection);
        if (isRedirect(result.statusCode) && result.location != null && redirectCount < 5) {
            // Re-posts the same body to the new location, resolved against the current URL so
            // relative Location headers work.
            return postJson(resolveRedirect(url, result.location), body, withApiKey, redirectCount + 1);
        }
        return result;
    }

    /**
     * GET counterpart of postJson with the same 5-hop redirect limit; acceptJson only widens the
     * accept header.
     */
    private FetchResult fetchText(String url, boolean acceptJson, int redirectCount) throws Exception {
        HttpURLConnection connection = openConnection(url, "GET", false);
        connection.setRequestProperty("accept", acceptJson ? "application/json,text/plain,*/*" : "text/plain,*/*");
        FetchResult result = readConnection(connection);
        if (isRedirect(result.statusCode) && result.location != null && redirectCount < 5) {
            return fetchText(resolveRedirect(url, result.location), acceptJson, redirectCount + 1);
        }
        return result;
    }

    private HttpURLConnection openConnection(String url, String method, boolean withApiKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        // HttpURLConnection follows same-protocol redirects itself but not ones switching between
        // http and https; those surface as 3xx and are handled by the manual loop in the callers.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("user-agent", "Media Social IPTV Player Android/1.0.14");
        if (withApiKey) {
            connection.setRequestProperty("x-api-key", "YOUR_API_KEY");
        }
        return connection;
    }

    /**
     * Reads the whole body and closes the connection; 2xx and 3xx come from the input stream,
     * everything else from the error stream, which can be null and then gives an empty body.
     */
    private FetchResult readConnection(HttpURLConnection connection) throws Exception {
        int statusCode = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        InputStream stream = statusCode >= 200 && statusCode < 400
            ? connection.getInputStream()
            : connection.getErrorStream();
        String body = readStream(stream);
        connection.disconnect();
        return new FetchResult(statusCode, body, location);
    }

    private String resolveRedirect(String currentUrl, String location) throws Exception {
        // Resolves a relative Location such as "/next" against the current URL's scheme and host.
        return new URL(new URL(currentUrl), location).toString();
    }

    /**
     * Line endings are normalised to '\n' because readLine drops both CR and LF, and the final
     * trim removes leading and trailing whitespace.
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        }
        return builder.toString().trim();
    }

    /**
     * Builds a player_api.php query from server, username and password, all required; action and
     * each non-empty entry of params are appended, with keys and values URL-encoded.
     */
    private String buildXtreamUrl(JSObject request) throws Exception {
        String server = normalizeServer(request.optString("server"));
        String username = request.optString("username");
        String password = request.optString("password");
        String action = request.optString("action");
        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            throw new Exception("Parametres Xtream incomplets.");
        }

        StringBuilder url = new StringBuilder(server)
            .append("/player_api.php?username=")
            .append(urlEncode(username))
            .append("&password=")
            .append(urlEncode(password));
        if (!action.isEmpty()) {
            url.append("&action=").append(urlEncode(action));
        }

        JSONObject params = request.optJSONObject("params");
        if (params != null) {
            JSONArray names = params.names();
            if (names != null) {
                for (int index = 0; index < names.length(); index += 1) {
                    String key = names.optString(index);
                    String value = params.optString(key);
                    if (!value.isEmpty()) {
                        url.append('&').append(urlEncode(key)).append('=').append(urlEncode(value));
                    }
                }
            }
        }
        return url.toString();
    }

    /**
     * Pairs each #EXTINF line with the next non-blank line not starting with '#', which is taken
     * as the stream URL; other tags between them are skipped, and a second #EXTINF before a URL
     * replaces the first.
     */
    private JSArray parseM3u(String text) {
        JSArray items = new JSArray();
        JSONObject pending = null;
        String[] lines = String.valueOf(text).split("\\r?\\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            try {
                if (line.startsWith("#EXTINF")) {
                    pending = new JSONObject()
                        .put("name", readM3uName(line))
                        .put("group", readM3uAttr(line, "group-title"))
                        .put("logo", readM3uAttr(line, "tvg-logo"))
                        .put("tvgId", readM3uAttr(line, "tvg-id"));
                    continue;
                }
                if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                    // An empty or missing group-title falls back to "Sans categorie" for both
                    // category and group.
                    String group = pending.optString("group").isEmpty() ? "Sans categorie" : pending.optString("group");
                    items.put(new JSObject()
                        .put("id", items.length() + "-" + pending.optString("name"))
                        .put("name", pending.optString("name"))
                        .put("category", group)
                        .put("group", group)
                        .put("logo", pending.optString("logo"))
                        .put("tvgId", pending.optString("tvgId"))
                        .put("url", line)
                        .put("type", "live")
                        .put("source", "m3u"));
                    pending = null;
                }
            } catch (Exception ignored) {
                // Ignore malformed entries.
            }
        }
        return items;
    }

    /**
     * Name is everything after the first comma, trimmed; no comma, or a comma as the last
     * character, gives "Sans nom".
     */
    private String readM3uName(String line) {
        int comma = line.indexOf(',');
        return comma >= 0 && comma < line.length() - 1 ? line.substring(comma + 1).trim() : "Sans nom";
    }

    private String readM3uAttr(String line, String attr) {
        // Case-insensitive match of attr="value"; the first occurrence wins and a missing
        // attribute gives "".
        Matcher matcher = Pattern.compile(attr + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(line);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Null data becomes JSON null so the data key is always present in the envelope.
     */
    private JSObject responseEnvelope(boolean ok, int status, Object data) {
        return new JSObject()
            .put("ok", ok)
            .put("status", status)
            .put("data", data == null ? JSONObject.NULL : data);
    }

    private void resolveErrorResponse(PluginCall call, String errorCode, String message) {
        // Status 0 marks a failure before any HTTP status was received; a null exception message
        // becomes "Erreur reseau.".
        JSObject data = new JSObject().put("message", message == null ? "Erreur reseau." : message);
        if (!errorCode.isEmpty()) data.put("error", errorCode);
        resolveCall(call, responseEnvelope(false, 0, data));
    }

    /**
     * For an object body, ensures a message, taking its "error" field or "HTTP <code>", for
     * example "HTTP 404", and adds the status; an array body is stringified into the message.
     */
    private Object normalizeIptvErrorData(Object parsed, int statusCode) {
        if (parsed instanceof JSObject) {
            JSObject data = (JSObject) parsed;
            if (!data.has("message")) data.put("message", data.optString("error", "HTTP " + statusCode));
            data.put("status", statusCode);
            return data;
        }
        return new JSObject()
            .put("status", statusCode)
            .put("message", String.valueOf(parsed == null ? "HTTP " + statusCode : parsed));
    }

    /**
     * Empty text gives {}; text starting with '[' or '{' is parsed, and anything else, or JSON
     * that fails to parse, becomes {message: text}.
     */
    private Object parseJson(String raw) {
        String text = (raw == null ? "" : raw).trim();
        if (text.isEmpty()) return new JSObject();
        try {
            if (text.startsWith("[")) return new JSArray(text);
            if (text.startsWith("{")) return new JSObject(text);
        } catch (Exception ignored) {
            // Plain response fallback below.
        }
        return new JSObject().put("message", text);
    }

    private void copyString(JSObject source, JSObject target, String key) {
        // Stores the value as a string, so a number or object under key is written in its text
        // form.
        if (source.has(key)) target.put(key, source.optString(key));
    }

    private JSONArray trimArray(JSONArray source, int maxItems) throws Exception {
        JSONArray next = new JSONArray();
        for (int index = 0; index < source.length() && index < maxItems; index += 1) {
            next.put(source.get(index));
        }
        return next;
    }

    /**
     * Guarantees a leading slash: "status" becomes "/status", and null or blank becomes "/".
     */
    private String normalizeApiPath(String path) {
        String next = (path == null ? "" : path).trim();
        if (!next.startsWith("/")) return "/" + next;
        return next;
    }

    private String normalizeServer(String value) throws Exception {
        String raw = (value == null ? "" : value).trim();
        if (raw.isEmpty()) return "";
        String lowered = raw.toLowerCase(Locale.ROOT);
        if (!lowered.startsWith("http://") && !lowered.startsWith("https://")) raw = "http://" + raw;

        URL url = new URL(raw);
        String path = url.getPath()
            .replaceAll("/(?:player_api|panel_api|get)\\.php$", "")
            .replaceAll("/+$", "");
        // getPort() is -1 when the URL names no port, and then the port part is omitted.
        String port = url.getPort() >= 0 ? ":" + url.getPort() : "";
        return url.getProtocol() + "://" + url.getHost() + port + path;
    }

    private String stripTrailingSlash(String value) {
        return (value == null ? "" : value).replaceAll("/+$", "");
    }

    private String urlEncode(String value) throws Exception {
        // Form encoding turns spaces into '+', which query strings accept.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private void resolveCall(PluginCall call, JSObject data) {
        // Capacitor calls are resolved on the UI thread; the pool threads never resolve directly.
        getActivity().runOnUiThread(() -> call.resolve(data));
    }

    private boolean isRedirect(int statusCode) {
        // Covers 301, 302, 303, 307 and 308; other 3xx codes are returned to the caller unchanged.
        return statusCode == HttpURLConnection.HTTP_MOVED_PERM
            || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
            || statusCode == HttpURLConnection.HTTP_SEE_OTHER
            || statusCode == 307
            || statusCode == 308;
    }

    private static final class FetchResult {
        final int statusCode;
        final String body;
        /**
         * Raw Location header, or null when absent; only used when statusCode is a redirect.
         */
        final String location;

        FetchResult(int statusCode, String body, String location) {
            this.statusCode = statusCode;
            this.body = body;
            this.location = location;
        }

        /**
         * Only 2xx counts as success; a redirect left over after the hop limit reports ok false.
         */
        boolean ok() {
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
