// Stand-in for the portal's server (portal.example, www.portal.example and ledger.example), which
// can't be had here: it serves the two API calls the app makes, over TLS on 127.0.0.1:443, with the
// certificate in DIR/portal.p12. Run it as `java stubs/PortalServer.java DIR` (DIR is stubs/ by
// default), DIR also holding notifications.jsonl (one item a line, read on every request) and
// mobile-ads.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final Pattern SINCE = Pattern.compile("(?:^|&)since=(\\d+)");

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs");
        char[] password = "yevmiye".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("portal.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/notifications", exchange -> {
            if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
                send(exchange, 401, "{\"ok\":false}");
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            Matcher since = SINCE.matcher(query == null ? "" : query);
            long cursor = since.find() ? Long.parseLong(since.group(1)) : 0L;
            StringJoiner items = new StringJoiner(",", "{\"ok\":true,\"items\":[", "]}");
            for (String line : Files.readAllLines(data.resolve("notifications.jsonl"), StandardCharsets.UTF_8)) {
                Matcher id = ID.matcher(line);
                if (id.find() && Long.parseLong(id.group(1)) > cursor) items.add(line.trim());
            }
            send(exchange, 200, items.toString());
        });
        server.createContext("/api/mobile-ads", exchange ->
                send(exchange, 200, Files.readString(data.resolve("mobile-ads.json"), StandardCharsets.UTF_8)));
        server.start();
        System.out.println("Portal stand-in listening on 127.0.0.1:443, data in " + data.toAbsolutePath());
    }

    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
