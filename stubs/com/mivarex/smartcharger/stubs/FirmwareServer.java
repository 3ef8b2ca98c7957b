/*
 * The constructor loads the key store and starts serving at once, and stop ends it without delay.
 * Each matching request reads the image file anew, so it may change between requests, and other
 * paths get 404 with no body.
 */
package com.mivarex.smartcharger.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the firmware server, which this machine cannot reach: serves the image file that
 * the run gives it at both of the app's firmware URLs, over HTTPS on port 443 of this machine,
 * with the certificate in stubs/firmware.p12. The JVM settings of the README point the server
 * names at this machine and trust that certificate.
 */
public class FirmwareServer {
    private static final String[] PATHS = {"/SC200/TMO/IMAGES/Last_SC_Image", "/SC200/IMAGES/Last_SC_Image"};
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;

    public FirmwareServer(final Path image) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/firmware.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = (path.equals(PATHS[0]) || path.equals(PATHS[1])) ? Files.readAllBytes(image) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
