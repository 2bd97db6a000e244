/*
 * Runs the network jobs of both bridges against local HTTP servers and compares the two envelopes
 * of ok, status and data. Each test starts a server with serve, or a separate JVM for the licence
 * endpoint, and then sends one call through Page to both bridges. serve records each request's
 * path and query in received and sets base to the server's address. Restarting the server changes
 * its port, so options that embed a url must be rebuilt from base. stop shuts down whatever server
 * the test left running.
 */
package com.evtanor.iptvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Four EXTINF entries, and only two of them have a url. The first line ends in CRLF, the
     * second entry runs straight into another EXTINF, and the third has an EXTVLCOPT line before
     * its url. The last entry ends the file with no url, so only News 24 and Match may come out.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
        + "#EXTINF:-1 tvg-id=\"news.fr\" tvg-logo=\"http://logos/news.png\" group-title=\"Info\",News 24\r\n"
        + "http://streams/news.m3u8\n"
        + "#EXTINF:-1,No url\n"
        + "#EXTINF:-1 group-title=\"Sport\",Match\n"
        + "#EXTVLCOPT:http-user-agent=VLC\n"
        + "http://streams/match.ts\n"
        + "#EXTINF:-1,Last without url\n";

    /**
     * The server's handler thread writes this list while the test thread reads it, so it must be
     * thread-safe.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer provider;
    private String base;
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void stop() {
        if (provider != null) provider.stop(0);
    }

    @Test
    public void licenseRequestPostsToTheLicenceApiAndEnvelopesItsAnswer() throws Exception {
        // Runs stubs/LicenseServer.java as a single-file source program in a child JVM, with the
        // path resolved from the working directory. Merging stderr into stdout lets the test read
        // the start line and the request log from one stream.
        Process stand = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/LicenseServer.java")
            .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(stand.getInputStream(), StandardCharsets.UTF_8));
        try {
            // Blocks until the server prints its first line, so no request goes out before it
            // listens.
            assertTrue(output.readLine().startsWith("licence stand-in listening"));
            JSONObject options = new JSONObject().put("path", "activate").put("body", new JSONObject().put("key", "K1"));
            for (JSONObject answer : page.both("licenseRequest", options)) {
                JSONObject envelope = answer.getJSONObject("value");
                assertEquals(false, envelope.getBoolean("ok"));
                assertEquals(403, envelope.getInt("status"));
                assertEquals("license_refused", envelope.getJSONObject("data").getString("error"));
                // The server prints one line per request. Reading that line after each bridge's
                // answer ties the answer to exactly one POST, sent under /api/public with the body
                // as compact JSON.
                assertEquals("POST /api/public/activate x-api-key=YOUR_API_KEY {\"key\":\"K1\"}", output.readLine());
            }
        } finally {
            // destroy then waitFor makes sure the server is gone before the next step, which
            // expects nothing to answer.
            stand.destroy();
            stand.waitFor();
        }
        // With no server left the request cannot connect, and both bridges report status 0 with
        // network_error.
        for (JSONObject answer : page.both("licenseRequest", new JSONObject().put("path", "/activate"))) {
            JSONObject envelope = answer.getJSONObject("value");
            assertEquals(0, envelope.getInt("status"));
            assertEquals("network_error", envelope.getJSONObject("data").getString("error"));
        }
    }

    @Test
    public void m3uPlaylistGivesAnItemForEachEntryWithAUrl() throws Exception {
        serve(200, PLAYLIST);
        JSONObject options = new JSONObject().put("request", new JSONObject().put("kind", "m3u").put("url", base + "/list.m3u"));
        for (JSONObject answer : page.both("iptvRequest", options)) {
            JSONObject envelope = answer.getJSONObject("value");
            assertEquals(200, envelope.getInt("status"));
            JSONArray items = envelope.getJSONObject("data").getJSONArray("items");
            assertEquals(2, items.length());
            JSONObject news = items.getJSONObject(0);
            assertEquals("0-News 24", news.getString("id"));
            assertEquals("Info", news.getString("group"));
            assertEquals("Info", news.getString("category"));
            assertEquals("http://logos/news.png", news.getString("logo"));
            assertEquals("news.fr", news.getString("tvgId"));
            assertEquals("http://streams/news.m3u8", news.getString("url"));
            assertEquals("live", news.getString("type"));
            assertEquals("m3u", news.getString("source"));
            assertEquals("Match", items.getJSONObject(1).getString("name"));
            assertEquals("http://streams/match.ts", items.getJSONObject(1).getString("url"));
        }
        provider.stop(0);
        // The restarted server listens on a new port, so the reused options get a url rebuilt from
        // base.
        serve(404, "Not Found");
        options.getJSONObject("request").put("url", base + "/list.m3u");
        for (JSONObject answer : page.both("iptvRequest", options)) {
            JSONObject envelope = answer.getJSONObject("value");
            assertEquals(false, envelope.getBoolean("ok"));
            assertEquals(404, envelope.getInt("status"));
            // A non-JSON error body ends up as data.message, with ok false and the server's
            // status.
            assertEquals("Not Found", envelope.getJSONObject("data").getString("message"));
        }
    }

    @Test
    public void xtreamRequestReachesThePanelAndAnswersItsErrors() throws Exception {
        serve(200, "[{\"stream_id\":7}]");
        // The server is given without a scheme and with its path; the recorded query below shows
        // the request still reached it.
        String server = base.replace("http://", "") + "/player_api.php";
        JSONObject request = new JSONObject().put("kind", "xtream").put("server", server)
            .put("username", "jean paul").put("password", "p&ss").put("action", "get_live_streams")
            .put("params", new JSONObject().put("category_id", "3").put("empty", ""));
        for (JSONObject answer : page.both("iptvRequest", new JSONObject().put("request", request))) {
            assertEquals("{\"ok\":true,\"status\":200,\"data\":[{\"stream_id\":7}]}", answer.getJSONObject("value").toString());
        }
        // Form encoding turns the space into + and & into %26, category_id follows the fixed
        // fields, and the empty parameter is left out. Each bridge sent this query once.
        String query = "/player_api.php?username=jean+paul&password=p%26ss&action=get_live_streams&category_id=3";
        assertEquals(List.of(query, query), received);

        provider.stop(0);
        serve(401, "{\"error\":\"Unauthorized\"}");
        // This time the server has a scheme and no path. The 401 JSON body is passed on with
        // message copied from error and status added.
        request.put("server", base);
        for (JSONObject answer : page.both("iptvRequest", new JSONObject().put("request", request))) {
            assertEquals("{\"ok\":false,\"status\":401,\"data\":{\"error\":\"Unauthorized\",\"message\":\"Unauthorized\",\"status\":401}}",
                answer.getJSONObject("value").toString());
        }
        // Without a password the call is refused with status 0 and a fixed message.
        request.remove("password");
        for (JSONObject answer : page.both("iptvRequest", new JSONObject().put("request", request))) {
            assertEquals("{\"ok\":false,\"status\":0,\"data\":{\"message\":\"Parametres Xtream incomplets.\"}}", answer.getJSONObject("value").toString());
        }
        // An unknown kind is answered with status 400.
        JSONObject unknown = new JSONObject().put("request", new JSONObject().put("kind", "stalker"));
        for (JSONObject answer : page.both("iptvRequest", unknown)) {
            assertEquals("{\"ok\":false,\"status\":400,\"data\":{\"message\":\"Requete IPTV inconnue.\"}}", answer.getJSONObject("value").toString());
        }
    }

    @Test
    public void httpRequestPassesJsonOnAndWrapsText() throws Exception {
        serve(200, "{\"version\":\"2.1\"}");
        for (JSONObject answer : page.both("httpRequest", new JSONObject().put("url", base + "/version.json"))) {
            assertEquals("{\"ok\":true,\"status\":200,\"data\":{\"version\":\"2.1\"}}", answer.getJSONObject("value").toString());
        }
        provider.stop(0);
        // A text body is wrapped as data.message with its trailing newline dropped, while the JSON
        // body above was passed on as data unchanged.
        serve(200, "maintenance\n");
        for (JSONObject answer : page.both("httpRequest", new JSONObject().put("url", base + "/status"))) {
            assertEquals("{\"ok\":true,\"status\":200,\"data\":{\"message\":\"maintenance\"}}", answer.getJSONObject("value").toString());
        }
    }

    /** The IPTV provider: answers every request with status and body, and keeps each path and query. */
    private void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which base reads back below.
        provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/", exchange -> {
            // On the server side the request URI holds only path and query, such as /list.m3u.
            received.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so non-ASCII bodies are sent whole.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(bytes);
            }
        });
        provider.start();
        base = "http://127.0.0.1:" + provider.getAddress().getPort();
    }
}
