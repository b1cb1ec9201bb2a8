/*
 * Serves HTTP/1.1 on a system-chosen port of one local IPv4 address: three fixed page assets over
 * GET, and JSON requests to POST /api that are passed to the Handler and answered with its result.
 * An accept thread hands each connection to a pool of four threads with no queue, so a connection
 * arriving while all four are busy is closed at once. Each connection handles a single request and
 * is then closed. A random token, published only in the fragment of url(), must come back as a
 * Bearer Authorization header, and Host and Origin must name the bound address. The socket set and
 * the rate table are guarded by this object's monitor.
 */
package vn.raldevel.tv;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomServer implements Closeable {
    interface Handler {
        JSONObject handle(JSONObject msg) throws Exception;
    }

    private static final String JSON = "application/json";
    /**
     * Caps in bytes for the header block including its closing blank line, and for a POST body;
     * going over gives 431 or 413.
     */
    private static final int MAX_HEADERS = 8 * 1024;
    private static final int MAX_BODY = 16 * 1024;
    private static final String SECURITY_HEADERS =
            "Connection: close\r\n"
                    + "Cache-Control: no-store, no-cache, max-age=0\r\n"
                    + "Pragma: no-cache\r\n"
                    + "Referrer-Policy: no-referrer\r\n"
                    + "X-Content-Type-Options: nosniff\r\n"
                    + "Cross-Origin-Resource-Policy: same-origin\r\n"
                    + "Content-Security-Policy: default-src 'none'; script-src 'self'; style-src 'self'; "
                    + "connect-src 'self'; img-src https://i.ytimg.com; base-uri 'none'; "
                    + "frame-ancestors 'none'; form-action 'none'\r\n";
    /**
     * Header names must consist only of HTTP token characters; it is matched against the text
     * before the first colon.
     */
    private static final Pattern HEADER_NAME =
            Pattern.compile("[!#$%&'*+.^_`|~0-9a-zA-Z-]+");
    /**
     * Accepts application/json, optionally with a utf-8 charset parameter, in any letter case; any
     * other parameter gets 415.
     */
    private static final Pattern JSON_TYPE = Pattern.compile(
            "application/json(?:[ \\t]*;[ \\t]*charset=(?:utf-8|\"utf-8\"))?",
            Pattern.CASE_INSENSITIVE);

    private final AssetManager assets;
    private final Handler handler;
    private final ServerSocket listener;
    private final String token;
    private final byte[] credential;
    private final String host;
    private final String origin;
    /**
     * Core and maximum size are both 4 and the SynchronousQueue holds nothing, so execute succeeds
     * only when a thread is free and otherwise throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.SECONDS, new SynchronousQueue<>());
    /**
     * A single thread runs the 20-second hard deadline set for each connection; remove-on-cancel
     * keeps finished connections from filling its queue.
     */
    private final ScheduledThreadPoolExecutor deadlines =
            new ScheduledThreadPoolExecutor(1);
    private final Set<Socket> clients = new HashSet<>();
    /**
     * Counts requests per client address within the current 5-second window, as used by allow.
     */
    private final Map<InetAddress, Integer> requests = new HashMap<>();
    private long windowStart = System.nanoTime();

    RoomServer(Context context, InetAddress address, Handler handler) throws IOException {
        // The address must be IPv4, neither wildcard nor multicast, and assigned to an interface
        // on this device, or construction fails.
        if (!(address instanceof Inet4Address) || address.isAnyLocalAddress()
                || address.isMulticastAddress()
                || NetworkInterface.getByInetAddress(address) == null)
            throw new IOException("Expected a local IPv4 address");
        this.assets = context.getAssets();
        this.handler = Objects.requireNonNull(handler);

        // 32 random bytes become a 64-character uppercase hex token; credential holds the exact
        // Authorization value that route compares against.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder(64);
        for (byte value : bytes) {
            hex.append("0123456789ABCDEF".charAt((value & 0xFF) >>> 4));
            hex.append("0123456789ABCDEF".charAt(value & 0x0F));
        }
        token = hex.toString();
        credential = ("Bearer " + token).getBytes(StandardCharsets.US_ASCII);
        deadlines.setRemoveOnCancelPolicy(true);

        listener = new ServerSocket();
        try {
            listener.bind(new InetSocketAddress(address, 0), 12);
            host = address.getHostAddress() + ":" + listener.getLocalPort();
            origin = "http://" + host;
            new Thread("RALDEVEL-LAN") {
                @Override
                public void run() {
                    acceptLoop();
                }
            }.start();
        } catch (IOException | RuntimeException ex) {
            // If binding or starting the thread fails, the socket and both executors are closed
            // before the exception is rethrown.
            close();
            throw ex;
        }
    }

    String url() {
        // The token travels in the fragment, which browsers never send in a request, so it never
        // appears in the request line; the client must send it back in Authorization itself.
        return origin + "/#" + token;
    }

    private void acceptLoop() {
        try {
            while (!listener.isClosed()) {
                Socket client = listener.accept();
                // Holding the monitor orders this against close(): a socket accepted after close()
                // ran is closed here instead of being added to a set that nothing will clear
                // again.
                synchronized (this) {
                    if (listener.isClosed()) {
                        dispose(client);
                        return;
                    }
                    clients.add(client);
                    try {
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (RejectedExecutionException ex) {
                        // All four workers are busy, so the connection is closed without a
                        // response.
                        clients.remove(client);
                        dispose(client);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Any accept failure, including the one caused by closing the listener, shuts down the
            // whole server.
            close();
        }
    }

    private void serve(Socket client) {
        ScheduledFuture<?> timeout = null;
        try {
            // The scheduled task closes the socket after 20 seconds whatever its state, which ends
            // any blocked read or write with an IOException; the 3-second timeout below applies to
            // each single read.
            timeout = deadlines.schedule(new Runnable() {
                @Override
                public void run() {
                    dispose(client);
                }
            }, 20, TimeUnit.SECONDS);
            client.setSoTimeout(3_000);
            DataInputStream input = new DataInputStream(
                    new BufferedInputStream(client.getInputStream()));
            OutputStream output = client.getOutputStream();
            try {
                route(input, output, client.getInetAddress());
            } catch (SocketTimeoutException ignored) {
                // A read that waits 3 seconds gets a 408 before the socket is closed.
                error(output, "408 Request Timeout");
            }
        } catch (IOException | RejectedExecutionException ignored) {
        } finally {
            // Cancelled without interrupting; with remove-on-cancel the task leaves the queue at
            // once.
            if (timeout != null) timeout.cancel(false);
            dispose(client);
            synchronized (this) {
                clients.remove(client);
            }
        }
    }

    /**
     * Uses fixed 5-second windows and empties the whole table when one expires. Each address gets
     * 30 requests per window, so a 31st gets 429, and once 128 addresses are tracked any new one
     * is refused until the window resets.
     */
    private synchronized boolean allow(InetAddress address) {
        long now = System.nanoTime();
        if (now - windowStart >= TimeUnit.SECONDS.toNanos(5)) {
            windowStart = now;
            requests.clear();
        }
        int count = requests.getOrDefault(address, 0);
        if (count >= 30 || (count == 0 && requests.size() >= 128)) return false;
        requests.put(address, count + 1);
        return true;
    }

    private void route(DataInputStream input, OutputStream output,
                       InetAddress address) throws IOException {
        byte[] header = new byte[MAX_HEADERS];
        int length = 0;
        for (;;) {
            if (length == header.length) {
                error(output, "431 Request Header Fields Too Large");
                return;
            }
            int value = input.read();
            if (value < 0) return;
            // Only printable ASCII is accepted, plus CR, LF and tab; every other control byte and
            // every byte above 126 gives 400.
            boolean control = value < ' ' && value != '\r' && value != '\n' && value != '\t';
            // a line feed is only allowed directly after a carriage return, and always required there
            if (control || value > 126
                    || (value == '\n') != (length > 0 && header[length - 1] == '\r')) {
                error(output, "400 Bad Request");
                return;
            }
            header[length++] = (byte) value;
            // Because an LF is always preceded by a CR, an LF two positions after another LF means
            // the block ends in CR LF CR LF. For "X\r\n\r\n", the LF at index 4 matches the LF at
            // index 2.
            if (length >= 4 && value == '\n'
                    && header[length - 3] == '\n') break;
        }
        // The rate check runs only after a complete, well-formed header block, so rejected or
        // unfinished headers are not counted.
        if (!allow(address)) {
            error(output, "429 Too Many Requests");
            return;
        }
        // length - 4 drops the closing blank line. The split limit of 66 makes a 66th element
        // appear only when there are too many lines, so at most the request line and 64 header
        // lines pass.
        String[] lines = new String(header, 0, length - 4, StandardCharsets.US_ASCII)
                .split("\r\n", 66);
        // With a limit of 4, an extra space in the request line yields a fourth element and is
        // rejected.
        String[] request = lines[0].split(" ", 4);
        if (lines.length > 65 || request.length != 3 || !"HTTP/1.1".equals(request[2])) {
            error(output, "400 Bad Request");
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0 || !HEADER_NAME.matcher(lines[i])
                    .region(0, colon).matches()) {
                error(output, "400 Bad Request");
                return;
            }
            // Names are lower-cased, so a header repeated under any letter case gives 400 instead
            // of silently replacing the first value.
            if (headers.put(lines[i].substring(0, colon).toLowerCase(
                    Locale.ROOT), lines[i].substring(colon + 1).trim()) != null) {
                error(output, "400 Bad Request");
                return;
            }
        }
        String sourceOrigin = headers.get("origin");
        // Host must equal address:port exactly. Origin may be absent on GET but must match when
        // present; POST /api requires it below.
        if (!host.equals(headers.get("host"))
                || sourceOrigin != null && !origin.equals(sourceOrigin)) {
            error(output, "403 Forbidden");
            return;
        }
        // Only bodies framed by a plain Content-Length are read.
        if (headers.containsKey("transfer-encoding")
                || headers.containsKey("content-encoding")
                || headers.containsKey("expect")) {
            error(output, "400 Bad Request");
            return;
        }
        if ("GET".equals(request[0])) {
            // A GET must carry no body, and a missing Content-Length counts as "0".
            if (!"0".equals(headers.getOrDefault("content-length", "0"))) {
                error(output, "400 Bad Request");
                return;
            }
            asset(output, request[1]);
        } else if ("POST".equals(request[0]) && "/api".equals(request[1])) {
            if (sourceOrigin == null) {
                error(output, "403 Forbidden");
            } else if (!MessageDigest.isEqual(credential, headers.getOrDefault(
                    "authorization", "").getBytes(StandardCharsets.US_ASCII))) {
                error(output, "401 Unauthorized");
            } else if (!JSON_TYPE.matcher(headers.getOrDefault("content-type", "")).matches()) {
                error(output, "415 Unsupported Media Type");
            } else {
                api(input, output, headers.get("content-length"));
            }
        } else {
            error(output, "404 Not Found");
        }
    }

    /**
     * Only three exact paths map to asset files, so a query string or any other path gets 404; the
     * whole file is buffered so Content-Length is known before anything is sent.
     */
    private void asset(OutputStream output, String path) throws IOException {
        String name;
        String type;
        switch (path) {
            case "/":
                name = "phone.html";
                type = "text/html";
                break;
            case "/phone.css":
                name = "phone.css";
                type = "text/css";
                break;
            case "/phone.js":
                name = "phone.js";
                type = "text/javascript";
                break;
            default:
                error(output, "404 Not Found");
                return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream asset = assets.open(name)) {
            byte[] buffer = new byte[4096];
            for (int read; (read = asset.read(buffer)) != -1; )
                bytes.write(buffer, 0, read);
        } catch (IOException ignored) {
            error(output, "404 Not Found");
            return;
        }
        respond(output, "200 OK", type, bytes.toByteArray());
    }

    private void api(DataInputStream input, OutputStream output,
                     String rawLength) throws IOException {
        if (rawLength == null) {
            error(output, "411 Length Required");
            return;
        }
        if (!rawLength.matches("[0-9]+")) {
            error(output, "400 Bad Request");
            return;
        }
        // Digits only and at most 9 of them always fit in an int; longer values count as too
        // large, so "0000000001" gets 413 even though its value is 1.
        int length = rawLength.length() > 9 ? MAX_BODY + 1 : Integer.parseInt(rawLength);
        if (length > MAX_BODY) {
            error(output, "413 Payload Too Large");
            return;
        }
        byte[] body = new byte[length];
        // readFully waits for every declared byte within the timeouts, and a body that ends early
        // throws EOFException, which ends the connection without a reply.
        input.readFully(body);
        JSONObject request;
        try {
            // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, which is an
            // IOException and so gives 400.
            CharBuffer text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(body));
            try (JsonReader reader = new JsonReader(new StringReader(text.toString()))) {
                // The top-level value must be an object, and anything after it is rejected.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) throw new IOException();
                request = (JSONObject) readValue(reader, 0);
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException();
            }
        } catch (IOException | JSONException | RuntimeException ex) {
            error(output, "400 Bad Request");
            return;
        }
        byte[] reply;
        try {
            reply = handler.handle(request).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            error(output, "500 Internal Server Error");
            return;
        }
        respond(output, "200 OK", JSON, reply);
    }

    /**
     * Builds org.json values from the streaming reader. Nesting beyond depth 32 and duplicate
     * object keys are rejected. Integral numbers within long range become Long, and all others
     * become double. "3" gives 3L, "3.5" gives 3.5, and "1e400" parses to infinity and is
     * rejected.
     */
    private static Object readValue(JsonReader reader, int depth)
            throws IOException, JSONException {
        if (depth > 32) throw new IOException();
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                reader.beginObject();
                JSONObject object = new JSONObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (object.has(name)) throw new IOException();
                    object.put(name, readValue(reader, depth + 1));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                reader.beginArray();
                JSONArray array = new JSONArray();
                while (reader.hasNext()) array.put(readValue(reader, depth + 1));
                reader.endArray();
                return array;
            }
            case STRING:
                return reader.nextString();
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case NUMBER: {
                String text = reader.nextString();
                try {
                    return Long.valueOf(text);
                } catch (NumberFormatException ignored) {
                    double value = Double.parseDouble(text);
                    if (!Double.isFinite(value)) throw new IOException();
                    return value;
                }
            }
            default:
                throw new IOException();
        }
    }

    private static void error(OutputStream output, String status) throws IOException {
        // The body carries the numeric code from the first three characters of status, for example
        // {"ok":false,"error":404}.
        respond(output, status, JSON,
                ("{\"ok\":false,\"error\":" + status.substring(0, 3) + "}").getBytes(
                        StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream output, String status, String type,
                                byte[] body) throws IOException {
        // Every response, errors included, carries the fixed security headers and Connection:
        // close; only a 401 adds WWW-Authenticate, and every type gets a utf-8 charset.
        String head = "HTTP/1.1 " + status + "\r\n"
                + SECURITY_HEADERS
                + (status.startsWith("401") ? "WWW-Authenticate: Bearer\r\n" : "")
                + "Content-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
    }

    @Override
    public synchronized void close() {
        dispose(listener);
        for (Socket client : clients) dispose(client);
        clients.clear();
        workers.shutdownNow();
        deadlines.shutdownNow();
    }

    /**
     * Closing errors are swallowed, because every caller is already shutting something down.
     */
    private static void dispose(Closeable resource) {
        try {
            resource.close();
        } catch (IOException ignored) {
        }
    }
}
