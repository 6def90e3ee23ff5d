// Stand-in for the game's web server (feedback, campaign, GDPR pin) and the Facebook picture host, which
// can't be had. The app uses it as its HTTP proxy, so request targets may be absolute URLs.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

class WebServer implements HttpHandler {

    private static final Pattern PIN = Pattern.compile("(.*/)apps/([^/]+)/players/([^/]+)/pin");
    private static final Pattern PICTURE = Pattern.compile("/([^/]+)/picture");

    private final GameServer server;
    private final HttpServer http;
    private final Random random = new Random();

    WebServer(GameServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // For a proxy request getRequestURI() is the whole URL; getPath() is its path either way.
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher pin = PIN.matcher(path);
            Matcher picture = PICTURE.matcher(path);
            if (method.equals("POST") && path.endsWith("/feedback.php")) {
                feedback(exchange);
            } else if (method.equals("GET") && path.endsWith("/checkPepsiCampaign.php")) {
                boolean campaign;
                synchronized (server.lock) {
                    campaign = server.data.optBoolean("campaign");
                }
                reply(exchange, 200, "text/plain", campaign ? "1" : "0");
            } else if (method.equals("POST") && pin.matches()) {
                pin(exchange, pin.group(1), pin.group(2), pin.group(3));
            } else if (method.equals("GET") && picture.matches()) {
                picture(exchange, picture.group(1));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void feedback(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean accepted = form.getOrDefault("email", "").contains("@") && !form.getOrDefault("message", "").isEmpty();
        synchronized (server.lock) {
            // feedback is taken from known players only
            accepted = accepted && GameServer.find(server.accounts, "playerId", form.get("uid")) != null;
            if (accepted) {
                server.feedbacks.add(form);
            }
        }
        reply(exchange, 200, "text/plain", accepted ? "1" : "0");
    }

    private void pin(HttpExchange exchange, String base, String appId, String gdprId) throws IOException {
        JSONObject gdpr = null;
        synchronized (server.lock) {
            for (JSONObject account : server.accounts) {
                JSONObject g = account.optJSONObject("gdpr");
                if (g != null && g.optString("gdprId").equals(gdprId)) {
                    gdpr = g;
                }
            }
        }
        if (gdpr == null || !base.equals(URI.create(gdpr.optString("pinServiceUrl")).getPath())) {
            reply(exchange, 404, "text/plain", "not found");
        } else if (!appId.equals(gdpr.optString("appId"))
                || !appId.equals(exchange.getRequestHeaders().getFirst("app-id"))
                || !("token " + gdpr.optString("authToken")).equals(exchange.getRequestHeaders().getFirst("authorization"))) {
            reply(exchange, 401, "text/plain", "unauthorized");
        } else {
            String pin = String.format("%06d", random.nextInt(1000000));
            reply(exchange, 200, "application/json", GameServer.json("data", GameServer.json("pin", pin)).toString());
        }
    }

    /** A solid square of the uid's own colour. */
    private void picture(HttpExchange exchange, String uid) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        int width = Integer.parseInt(query.getOrDefault("width", "128"));
        int height = Integer.parseInt(query.getOrDefault("height", "128"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Unlike the Graph API's picture endpoint, which serves the user's actual profile photo,
        // this stub draws no photo: any uid, known or not, gets a freshly drawn PNG of the
        // requested width and height.
        g.setColor(new Color(uid.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    /** Parses "a=1&b=2" (form body or query), URL-decoding names and values. */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
