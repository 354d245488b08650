/*
 * Small working replacement of the app's own server, written for this project: an HTTP server on
 * localhost that serves the files of one folder. GET <path>?<query> answers with the file
 * root/<path> (the query is not used), or 404. In .json files the text __SERVER_URL__ is replaced
 * by this server's base URL, so config files can point at it. Callers set
 * AppConstants.SERVER_URL = server.getBaseUrl().
 */
package com.dalvifen.dictbox.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LocalAppServer {
    private static final String SERVER_URL_MARK = "__SERVER_URL__";

    private final File root;
    private final HttpServer server;
    private final String baseUrl;

    private LocalAppServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Starts a server for the files under root on a free port of localhost. */
    public static LocalAppServer start(File root) {
        try {
            return new LocalAppServer(root);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot start the local app server", ex);
        }
    }

    /** For example "http://localhost:41234", with no slash at the end. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName().toLowerCase();
            if (name.endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace(SERVER_URL_MARK, baseUrl)
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
