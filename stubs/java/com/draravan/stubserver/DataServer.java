package com.draravan.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's data server (which can't be had here): serves the files of one folder
 * (JSON files and the images they name) over HTTP on loopback, as the JSON API serves them. Port 0 picks a free port.
 */
public class DataServer {

    private final HttpServer mServer;

    private DataServer(final File root, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile()
                    && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain"
                    : file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public static DataServer start(File root, int port) throws IOException {
        return new DataServer(root, port);
    }

    /** The server's root URL, ending in "/": the value for the serverBaseUrl setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
