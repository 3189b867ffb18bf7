// Stand-in for the client-key (sign-in) service, which is not rebuilt here. A small HTTP server on
// localhost: a POST with a Basic Authorization header and grant_type=client_credentials gets 200
// and JSON with a newly generated client_id and client_secret; anything else gets an error status.
// Start: java stubs/KeyService.java [port]   (default 8089; with-services.sh starts it)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public class KeyService {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", KeyService::token);
        server.start();
        System.out.println("Key service stand-in on http://localhost:" + port + "/token");
    }

    private static void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method_not_allowed\"}");
        } else if (auth == null || !auth.startsWith("Basic ") || !decodes(auth.substring(6))) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
        } else if (!body.equals("grant_type=client_credentials")) {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else {
            byte[] secret = new byte[24];
            RANDOM.nextBytes(secret);
            send(exchange, 200, "{\"client_id\":\"" + UUID.randomUUID() + "\",\"client_secret\":\""
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(secret) + "\"}");
        }
    }

    // Basic credentials are Base64 of "id:secret".
    private static boolean decodes(String credentials) {
        try {
            return new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8).contains(":");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
