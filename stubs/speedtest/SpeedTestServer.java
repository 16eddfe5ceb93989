/*
 * Stand-in for the speed-test server, which cannot be had here. It serves what SpeedTestClient
 * asks for: GET /download?bytes=N streams N random bytes, POST /upload reads the whole body and
 * answers with its length. Start it on port 80: java stubs/speedtest/SpeedTestServer.java 80
 */
package speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class SpeedTestServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/download", SpeedTestServer::download);
        server.createContext("/upload", SpeedTestServer::upload);
        server.start();
        return server;
    }

    static void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long bytes = Long.parseLong(query.substring(query.indexOf('=') + 1));
        exchange.sendResponseHeaders(200, bytes);
        byte[] buffer = new byte[16 * 1024];
        Random random = new Random();
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = bytes; left > 0; left -= buffer.length) {
                random.nextBytes(buffer);
                out.write(buffer, 0, (int) Math.min(buffer.length, left));
            }
        }
    }

    static void upload(HttpExchange exchange) throws IOException {
        long bytes = 0;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes += read;
            }
        }
        byte[] answer = String.valueOf(bytes).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Speed-test stand-in listening on port " + (args.length > 0 ? args[0] : "80"));
    }
}
