package com.ixdetor.linkoopdb.jdbc.stubs;

import com.ixdetor.linkoopdb.jdbc.tools.ldbdist.LDBDistOutputStream;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the database's dist file server, which can't be had here: serves the files under a root
 * folder by the URL's path. Takes CREATE, PUT (appends), GET and DELETE, one request at a time, in the
 * order they came. Run with: port root-folder
 */
public class DistFileServerStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("dist file server stand-in on port " + args[0] + ", root " + args[1]);
    }

    /**
     * starts on 127.0.0.1; port 0 takes a free one
     */
    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // no executor: the dispatcher thread handles each request before it takes the next
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        Headers headers = exchange.getRequestHeaders();
        int code = 200;
        switch (exchange.getRequestMethod()) {
            case "CREATE":
                if ("true".equals(headers.getFirst("createdir"))) {
                    code = file.mkdirs() || file.isDirectory() ? 201 : 500;
                } else if (file.exists() && !"true".equals(headers.getFirst("Overwrite"))) {
                    code = 409;
                } else {
                    file.getParentFile().mkdirs();
                    new FileOutputStream(file).close();
                    code = 201;
                }
                break;
            case "PUT":
                if (file.isFile()) {
                    byte[] body = LDBDistOutputStream.readInputStream(exchange.getRequestBody());
                    Files.write(file.toPath(), body, StandardOpenOption.APPEND);
                } else {
                    code = 404;
                }
                break;
            case "GET":
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                    return;
                }
                code = file.isDirectory() ? 200 : 404;
                break;
            case "DELETE":
                String[] children = file.list();
                if (!file.exists()) {
                    code = 404;
                } else if (children != null && children.length > 0 && !"true".equals(headers.getFirst("Recursive"))) {
                    code = 409;
                } else {
                    delete(file);
                }
                break;
            default:
                code = 405;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        Files.delete(file.toPath());
    }
}
