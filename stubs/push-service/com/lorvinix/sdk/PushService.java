// Stand-in for the push service, the fixed server https://push-service.example that the SDK reports
// to: an HTTPS server on 127.0.0.1:443 (stubs/hosts points the name here) that records each
// request for its caller, prints it and answers 200.
package com.lorvinix.sdk;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class PushService {

    static final class Request {
        final String method;
        final String path;
        final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private static PushService running;

    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    /**
     * Starts the server once for the whole test run; the keystore is made by the build.
     */
    static synchronized PushService start() throws Exception {
        if (running == null) {
            running = new PushService();
        }
        return running;
    }

    private PushService() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("push.service.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
            System.out.println("Push service stand-in: " + request);
            requests.add(request);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The next request, waiting up to ten seconds; null when none came.
     */
    Request takeRequest() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The next request if one comes within a second: for checking that nothing more is sent.
     */
    Request takeRequestIfAny() throws InterruptedException {
        return requests.poll(1, TimeUnit.SECONDS);
    }

    void clear() {
        requests.clear();
    }
}
