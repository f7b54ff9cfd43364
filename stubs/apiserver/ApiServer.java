/*
 * Stand-in for the project's user-data server, which can't be had here: it receives the JSON
 * records that Api.sendData posts, keeps them and prints each one. GET returns what it has kept.
 * By hand: java stubs/apiserver/ApiServer.java [port]   (port 8095 by default, as api_url says)
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {
    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users", this::handle);
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status;
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            System.out.println("ApiServer received: " + body);
            status = 201;
            reply = "{\"status\":\"ok\"}";
        } else {
            status = 200;
            reply = "[" + String.join(",", received) + "]";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        new ApiServer(port).start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/users");
    }
}
