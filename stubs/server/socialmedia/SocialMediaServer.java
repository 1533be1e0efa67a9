// Stand-in for the social-media attribution server that SocialMediaSource asks (through the
// app's SocialMediaClient): a small HTTP server on loopback. GET /social-media/channel?packageName=P
// answers {"hasRecord":true,"channelName":..,"kolName":..} from the records it was given, and
// {"hasRecord":false} for any other package.
package socialmedia;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SocialMediaServer implements Closeable {
    private final HttpServer server;
    private final Map<String, String[]> records = new ConcurrentHashMap<>();

    public SocialMediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/social-media/channel", this::handle);
        server.start();
    }

    /** The base URL to give the app (the system property social.media.url). */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void addRecord(String packageName, String channelName, String kolName) {
        records.put(packageName, new String[] {channelName, kolName});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String packageName = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("packageName")) {
                packageName = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        String[] record = packageName == null ? null : records.get(packageName);
        answer.put("hasRecord", record != null);
        if (record != null) {
            answer.put("channelName", record[0]);
            answer.put("kolName", record[1]);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(packageName == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
