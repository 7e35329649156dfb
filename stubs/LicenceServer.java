/*
 * STAND-IN for the maker's licence server, which can't be had here. It refuses every request:
 * HTTP 403 with {"ok":false,"error":"DEVICE_NOT_LICENSED"}. It issues no licence and signs nothing.
 * Start: java stubs/LicenceServer.java [port]   (default 8790; the app's setting
 * -Dcaptainsboard.licence.url=http://localhost:8790/api/licence points at it)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    private LicenceServer() {
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ok\":false,\"error\":\"DEVICE_NOT_LICENSED\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790).getAddress().getPort();
        System.out.println("licence server stand-in (refuses all) on http://localhost:" + port + "/api/licence");
    }
}
