// Stand-in for the licence API (https://license.example/api/public and
// https://iptv.backend.example/api/public), which can't be had here. It always refuses:
// every POST is answered 403 with {"error","message"}. It logs each request on one line
// (method, path, x-api-key, body). HTTPS on 127.0.0.1:443 with target/tls/server.p12, the
// key store the build makes; the JVM's jdk.net.hosts.file points both names here.
// Start: java stubs/LicenseServer.java
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/tls/server.p12")) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " x-api-key=" + exchange.getRequestHeaders().getFirst("x-api-key") + " " + body);
            byte[] answer = "{\"error\":\"license_refused\",\"message\":\"Licence refusee.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("content-type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on https://127.0.0.1:443");
    }
}
