/*
 * Stand-in for the app's settings and stations server: a static HTTPS file server on
 * 127.0.0.1:443 serving the files of a folder (stubs/server unless told another) by path (404 for a missing one), with byte
 * ranges for the streams. The JVM settings in pom.xml map radio-config.example and
 * radio-data.example to this machine and trust its self-signed certificate.
 */
package com.telnoria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final Path ROOT = Paths.get("stubs/server");

    private final Path root;
    private final HttpsServer server;

    public StubServer(Path root) throws Exception {
        this.root = root;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/test-tls.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Each request reads the whole file into memory, even when it asks for only a range.
            byte[] all = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().add("Content-Type", contentType(name));
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            int start = 0;
            int end = all.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // Only a single range of the form first-last or first- is read. The -1 limit keeps
                // an empty end, so "bytes=100-" splits to "100" and "". For a 1000-byte file that
                // gives a 206 reply with Content-Range bytes 100-999/1000 and a length of 900.
                String[] parts = range.substring(6).split("-", -1);
                start = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty())
                    end = Math.min(end, Integer.parseInt(parts[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
                exchange.sendResponseHeaders(206, end - start + 1);
            } else {
                exchange.sendResponseHeaders(200, all.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(all, start, end - start + 1);
            } catch (IOException ignored) {
                // the player closed the stream early
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".aac")) return "audio/aac";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        return "application/octet-stream";
    }
}
