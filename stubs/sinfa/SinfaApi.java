/*
 * Stand-in for the notification web API that Notina sends to (SinfaApi), which
 * cannot be had here: a small HTTPS server on 127.0.0.1:443 serving
 * /apis/SinfaApi/sinfa.php with the self-signed key in stubs/sinfa.p12.
 * It keeps and prints each notification (recipient, title, body) and answers
 * 200 naming the recipient, or 400 when destinatario or cuerpo is missing.
 * Run it from the project root: java stubs/sinfa/SinfaApi.java
 */
package sinfa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SinfaApi {

    private static final char[] KEY_PASSWORD = "sinfastub".toCharArray();

    private final Map<String, List<Map<String, String>>> notifications = new ConcurrentHashMap<>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new SinfaApi().start();
        System.out.println("SinfaApi stand-in on https://127.0.0.1:443/apis/SinfaApi/sinfa.php");
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/sinfa.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apis/SinfaApi/sinfa.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The notifications kept for a recipient, each as its decoded query parameters. */
    public List<Map<String, String>> received(String recipient) {
        return notifications.getOrDefault(recipient, List.of());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        String recipient = query.get("destinatario");
        String body = query.get("cuerpo");
        int status;
        String answer;
        if (recipient == null || body == null) {
            status = 400;
            answer = "Faltan destinatario o cuerpo\n";
        } else {
            notifications.computeIfAbsent(recipient, r -> new CopyOnWriteArrayList<>()).add(query);
            System.out.println("Para " + recipient + " | " + query.get("titulo") + " | " + body);
            status = 200;
            answer = "Notificación enviada a " + recipient + "\n";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
