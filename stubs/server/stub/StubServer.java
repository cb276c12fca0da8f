/*
 * Replacement for the app's servers, which can't be had here (stubs/, see the README): one HTTPS
 * server on port 443 of the address the hosts file gives (127.0.0.1) that answers for every host name the app names (the build maps them to
 * loopback in target/stub/hosts, and signs them in target/stub/server.p12). It keeps its state in
 * memory (Store) and computes every answer from it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

    /** The app's API: a form POST whose tag_name, or whose path, names the action. */
    public interface Endpoint {
        JSONObject answer(Request request) throws Exception;
    }

    static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();
    private static HttpsServer server;

    private StubServer() {
    }

    /** Starts the server once for this JVM; later calls keep the running one. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        warmUpJsse();
        UserEndpoints.register(ENDPOINTS);
        ChallengeEndpoints.register();
        FriendEndpoints.register(ENDPOINTS);
        NotificationEndpoints.register(ENDPOINTS);
        LocationEndpoints.register(ENDPOINTS);
        AccountLegacyEndpoints.register();
        String dir = System.getProperty("stub.dir", "target/stub");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.api.service.example"), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", StubServer::handle);
        https.start();
        server = https;
        ChatServer.start();
    }

    /**
     * The JDK's TLS builds its table of named curves once per JVM, through the first provider of
     * "EC" parameters. Under Robolectric that is Conscrypt, which knows no binary curves, and the
     * table (and so every TLS session of this server) fails. Builds it with the JDK's providers.
     */
    private static void warmUpJsse() throws Exception {
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().startsWith("Conscrypt")) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            SSLContext jsse = SSLContext.getInstance("TLS", "SunJSSE");
            jsse.init(null, null, null);
            jsse.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getName().startsWith("Conscrypt")) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            Request request = Request.read(exchange);
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if (host.equals("www.api.service.example") && request.method.equals("POST")) {
                Endpoint endpoint = ENDPOINTS.get(request.path.equals("/") ? request.param("tag_name") : request.path);
                if (endpoint == null) {
                    status = 404;
                } else {
                    body = endpoint.answer(request).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (host.equals("www.photochallenge.example") && request.path.length() > 1) {
                byte[] picture = Store.get().pictures.get(request.path.substring(request.path.lastIndexOf('/') + 1));
                status = picture == null ? 404 : 200;
                body = picture == null ? body : picture;
                type = "image/jpeg";
            } else {
                // the reachability checks before an upload, and the connectivity probe
                type = "text/plain";
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
