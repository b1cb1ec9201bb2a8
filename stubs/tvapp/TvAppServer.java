/*
 * STAND-IN, for the tests and the start only: a small HTTPS server on this machine's port 443 that
 * answers for the two hosts TvApi names, the licence, catalog and billing server
 * license.tvapp.example (/api/v1/…) and the bank-transfer QR service qr.sepay.vn (/img).
 * stubs/hosts points both names here, and the certificate for both is made at build time
 * (pom.xml). Registration is always refused, so no licence is ever granted; orders stay unpaid
 * unless test code marks one paid in orders. Songs come from stubs/catalog.json, plans from
 * stubs/plans.json.
 */
package tvapp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvAppServer {
    private static final String BANK = "MBBank", ACCOUNT = "0000123456789", HOLDER = "CONG TY RALDEVEL";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ORDER_PATH = "payment/orders/";

    /** Device registrations seen, each one refused. */
    public static final AtomicInteger registers = new AtomicInteger();
    /** The last presence reported, by session. */
    public static final Map<String, Boolean> online = new ConcurrentHashMap<>();
    /** Plays counted, by video id. */
    public static final Map<String, Integer> plays = new ConcurrentHashMap<>();
    /** Orders by code, as stored; their status is answered as it stands here. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static JSONArray catalog, plans;
    private static HttpsServer server;

    /** Starts the server once; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        catalog = new JSONArray(Files.readString(Paths.get("stubs", "catalog.json")));
        plans = new JSONArray(Files.readString(Paths.get("stubs", "plans.json")));
        for (int i = 0; i < catalog.length(); i++) plays.put(catalog.getJSONObject(i).getString("id"), 0);

        // The build's keystore holds the key and certificate for both names; the JVM trusts it.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("license.tvapp.example"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/", TvAppServer::api);
        server.createContext("/img", TvAppServer::qr);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    private static void api(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean post = exchange.getRequestMethod().equals("POST");
            JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)) : null;
            JSONObject stored = !post && path.startsWith(ORDER_PATH)
                    ? orders.get(path.substring(ORDER_PATH.length())) : null;
            if (post && path.equals("device/register")) {
                registers.incrementAndGet();
                send(exchange, 403, "application/json", "{\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
            } else if (post && path.equals("device/presence")) {
                online.put(body.getString("session"), body.getBoolean("online"));
                send(exchange, 204, null, null);
            } else if (!post && path.equals("search")) {
                json(exchange, search(query.getOrDefault("q", ""), "viewCount".equals(query.get("order"))));
            } else if (post && path.equals("catalog/play")) {
                boolean known = plays.computeIfPresent(body.optString("video_id"), (id, count) -> count + 1) != null;
                send(exchange, known ? 204 : 404, null, null);
            } else if (!post && path.equals("tv/plans")) {
                json(exchange, plans);
            } else if (post && path.equals("tv/orders")) {
                order(exchange, body);
            } else if (stored != null) {
                JSONObject answer = new JSONObject(stored.toString());
                if (answer.getString("status").equals("pending")
                        && OffsetDateTime.now().isAfter(OffsetDateTime.parse(answer.getString("expires_at")))) {
                    answer.put("status", "expired");
                }
                json(exchange, answer);
            } else {
                send(exchange, 404, null, null);
            }
        } catch (Exception ex) {
            sendQuietly(exchange, 400);
        }
    }

    /** The catalog's songs whose title holds every word of q but "karaoke", by plays if asked. */
    private static JSONArray search(String q, boolean byPlays) {
        List<JSONObject> found = new ArrayList<>();
        next:
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject song = catalog.optJSONObject(i);
            String title = song.optString("title").toLowerCase(Locale.ROOT);
            for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty() && !word.equals("karaoke") && !title.contains(word)) continue next;
            }
            found.add(song);
        }
        if (byPlays) found.sort(Comparator.comparing((JSONObject song) -> plays.get(song.optString("id"))).reversed());
        return new JSONArray(found);
    }

    private static void order(HttpExchange exchange, JSONObject body) throws Exception {
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("id").equals(body.optString("id"))
                    && plan.getLong("months") == body.optLong("months", -1)
                    && plan.getLong("amount") == body.optLong("amount", -1)) {
                byte[] random = new byte[6];
                RANDOM.nextBytes(random);
                StringBuilder code = new StringBuilder("HBOX");
                for (byte b : random) code.append(String.format("%02X", b & 0xff));
                JSONObject order = new JSONObject()
                        .put("code", code.toString())
                        .put("months", plan.getLong("months"))
                        .put("amount", plan.getLong("amount"))
                        .put("status", "pending")
                        .put("expires_at", OffsetDateTime.now().plusMinutes(15).truncatedTo(ChronoUnit.SECONDS).toString())
                        .put("bank", BANK)
                        .put("account", ACCOUNT)
                        .put("holder", HOLDER)
                        .put("qr", "https://qr.sepay.vn/img?acc=" + ACCOUNT + "&bank=" + BANK + "&amount="
                                + plan.getLong("amount") + "&des=" + code);
                orders.put(code.toString(), order);
                json(exchange, order);
                return;
            }
        }
        send(exchange, 409, null, null);
    }

    /** qr.sepay.vn: a PNG QR code of the transfer the query describes. */
    private static void qr(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // The image holds only the bank, account, amount and description joined by "|".
            // qr.sepay.vn instead draws a VietQR transfer code, which banking apps read as a
            // payment.
            String text = String.join("|", query.get("bank"), query.get("acc"), query.get("amount"), query.get("des"));
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 330, 330);
            BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } catch (Exception ex) {
            sendQuietly(exchange, 400);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void json(HttpExchange exchange, Object value) throws Exception {
        send(exchange, 200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    private static void sendQuietly(HttpExchange exchange, int status) {
        try {
            send(exchange, status, null, null);
        } catch (Exception ignored) {
            // the answer was already under way
        }
    }
}
