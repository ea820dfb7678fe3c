package com.vivo.arruler.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * The HTTPS part shared by the replacements of vivo's servers (AnalyticsServer, SecurityServer): an HTTPS server on
 * 127.0.0.1 at a free port, with the key the build makes (server.p12 on the test classpath, by keytool, for the IP
 * 127.0.0.1). Starting it makes this JVM's HTTPS connections trust that key, as the SDKs open theirs with the default
 * factory. It keeps each request it took for inspection.
 */
public abstract class LocalHttpsServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** A request as the server read it: its path, query (or form) parameters and JSON content. */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;
        public final JSONObject json;

        Received(String path, Map<String, String> params, JSONObject json) {
            this.path = path;
            this.params = params;
            this.json = json;
        }
    }

    private final HttpsServer server;
    private final List<Received> received = new CopyOnWriteArrayList<Received>();

    LocalHttpsServer() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = LocalHttpsServer.class.getResourceAsStream("/server.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("the replacement server cannot start", e);
        }
    }

    /** host:port, as a host setting takes it */
    public final String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public final String url(String path) {
        return "https://" + host() + path;
    }

    /** The requests taken at the path so far. */
    public final List<Received> received(String path) {
        List<Received> atPath = new ArrayList<Received>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                atPath.add(request);
            }
        }
        return atPath;
    }

    interface Handler {
        /** Reads the request (body: its content, null for a GET) and answers it; null answers an empty error. */
        byte[] handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    final void handle(String path, final Handler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = null;
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] body = in.readAllBytes();
                    answer = handler.handle(exchange, "GET".equals(exchange.getRequestMethod()) ? null : body);
                } catch (Exception e) {
                    answer = null;
                }
                exchange.sendResponseHeaders(answer == null ? 500 : 200, answer == null ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (answer != null) {
                        out.write(answer);
                    }
                }
            }
        });
    }

    final void keep(HttpExchange exchange, Map<String, String> params, JSONObject json) {
        received.add(new Received(exchange.getRequestURI().getPath(), params, json));
    }

    /** k=v&k=v, URL-decoded */
    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
