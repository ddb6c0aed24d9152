/*
 * Stand-in for the panel server, which is the maker's and can't be had here. It answers the two
 * requests the meter makes: the time check (GET /TimeCheck.aspx, header X-ServerTime) and the
 * registration (POST /meterconfirmphone.aspx, a form of guid and phone, compressed or not).
 * Registrations are kept in memory.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class PanelServer {

    public static final String REFUSAL_MESSAGE = "Your mobile carrier is not supported by the panel.";
    public static final String REFUSAL_BUTTON = "Close";

    private final HttpServer server;
    private final List<String> refusedPrefixes;
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    /** Starts the stand-in on 127.0.0.1:port, refusing numbers that start with one of refusedPrefixes. */
    public PanelServer(int port, List<String> refusedPrefixes) throws IOException {
        this.refusedPrefixes = refusedPrefixes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TimeCheck.aspx", this::timeCheck);
        server.createContext("/meterconfirmphone.aspx", this::register);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The registered devices: GUID to phone number or code. */
    public Map<String, String> registrations() {
        return registrations;
    }

    private void timeCheck(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("X-ServerTime", String.valueOf(System.currentTimeMillis() / 1000));
        answer(exchange, "");
    }

    private void register(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String guid = form.get("guid");
        String phone = form.get("phone");
        if (guid == null || phone == null) {
            answer(exchange, "result=1");
        } else if (refusedPrefixes.stream().anyMatch(phone::startsWith)) {
            answer(exchange, "result=11&message=" + URLEncoder.encode(REFUSAL_MESSAGE, StandardCharsets.UTF_8)
                    + "&button=" + URLEncoder.encode(REFUSAL_BUTTON, StandardCharsets.UTF_8));
        } else if (registrations.putIfAbsent(guid, phone) != null) {
            answer(exchange, "result=6");
        } else {
            answer(exchange, "result=0");
        }
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
