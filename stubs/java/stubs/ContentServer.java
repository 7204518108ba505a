/*
 * Stand-in for the app's content server: serves the files of stubs/server/ on loopback, at an
 * address that server.url points the app at. In .json files, $BASE_URL becomes its own address.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ContentServer {

    private final HttpServer server;
    private final File root;

    private ContentServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves root and points server.url at it. */
    public static ContentServer start(File root) throws IOException {
        ContentServer contentServer = new ContentServer(root);
        System.setProperty("server.url", contentServer.baseUrl());
        return contentServer;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".json")) {
            body = new String(body, StandardCharsets.UTF_8).replace("$BASE_URL", baseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
