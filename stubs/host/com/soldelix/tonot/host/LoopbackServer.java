/*
 * Binds a free loopback port chosen by the system, so callers must use the returned address;
 * sendJson always answers 200 with a JSON body.
 */
package com.soldelix.tonot.host;

/*
 * What the stand-in servers of stubs/host share: a JSON service on a loopback port. Its socket is
 * kept JVM-wide under a name, so a second start (a new sandbox in the same JVM) closes the earlier
 * one first.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class LoopbackServer {

    private LoopbackServer() {
    }

    /** Starts serving the paths under path with handler and returns the server's address. */
    static String start(String holder, String path, HttpHandler handler) throws IOException {
        Object earlier = System.getProperties().get(holder);
        if (earlier instanceof HttpServer) {
            ((HttpServer) earlier).stop(0);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.start();
        System.getProperties().put(holder, server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void sendJson(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
