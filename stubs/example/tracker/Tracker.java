// Stand-in for the activation tracker at https://tracker.example (which can't be had here). Run in
// its own JVM: java example.tracker.Tracker KEYSTORE PASSWORD [PORT]. It serves HTTPS on 127.0.0.1
// with the keystore's key, records each well-formed POST /track-activation.php (one line printed)
// and answers {"ok":true}; anything else is answered {"ok":false}.
package example.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Tracker {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[0])) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Tracker::handle);
        server.start();
        System.out.println("tracker listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        boolean ok = false;
        String line = null;
        try (InputStream input = exchange.getRequestBody()) {
            String body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())
                && "/track-activation.php".equals(exchange.getRequestURI().getPath())) {
                JSONObject report = new JSONObject(body);
                String id = report.getString("installation_id"), kind = report.getString("install_kind");
                String version = report.getString("version"), pkg = report.getString("package");
                ok = !id.isEmpty() && Arrays.asList("new", "upgrade").contains(kind)
                    && !version.isEmpty() && !pkg.isEmpty();
                line = (ok ? "activation " : "rejected ") + id + " " + kind + " " + version + " " + pkg;
            }
        } catch (Exception malformed) {
            line = "rejected malformed report";
        }
        if (line != null) System.out.println(line);
        byte[] answer = ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
    }
}
