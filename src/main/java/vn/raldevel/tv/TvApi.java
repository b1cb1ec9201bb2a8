/*
 * Device licensing and catalog client that derives a stable device identity from the platform ID
 * and the app's signing certificates, and talks to a JSON HTTPS API using a derived secret as the
 * bearer token. Construction must succeed first: it fixes deviceId, secret, support code and the
 * bundled EC public key that all later calls share. refresh registers the device and accepts only
 * claims whose detached ECDSA signature, device id, echoed nonce and time bounds all check out.
 * search, report, plans, order, payment and presence all go through api and download, while qr
 * fetches an image from one fixed host without the bearer secret.
 */
package vn.raldevel.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvApi {
    private static final String API = "https://license.tvapp.example/api/v1/";
    /**
     * Matches "karaoke" in any case only as a whole word: the lookarounds reject a letter or digit
     * on either side, so "karaokes" or "xkaraoke" does not count.
     */
    private static final Pattern KARAOKE = Pattern.compile("(?i)(?<![\\p{L}\\p{N}])karaoke(?![\\p{L}\\p{N}])");
    /**
     * Order codes are the fixed prefix plus exactly 12 uppercase hex digits; payment relies on
     * this to place the code directly into a URL path.
     */
    private static final Pattern ORDER_CODE = Pattern.compile("HBOX[A-F0-9]{12}");
    /**
     * Group order of the P-256 curve, used both to confirm the bundled key's curve and to
     * range-check signature components in der.
     */
    private static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String deviceId;
    /**
     * Bearer token for every api call; derived from the same identity as deviceId but with a
     * different prefix, so the two values differ.
     */
    private final String secret;
    private final String support;
    /**
     * Random per instance, so presence reports from separate instances on the same device carry
     * different session values.
     */
    private final String session = randomHex();
    private final ECPublicKey publicKey;

    /**
     * Any failure while deriving the identity collapses into one IOException, and a second
     * IOException covers any failure reading the verification key.
     */
    TvApi(Context context) throws Exception {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Requires 8 to 16 hex digits; null or other formats are rejected before any hashing.
            if (id == null || !id.matches("[0-9a-fA-F]{8,16}")) {
                throw new IllegalArgumentException();
            }
            id = id.toLowerCase(Locale.ROOT);
            // Rejects two fixed values and any ID made of one repeated character, such as
            // "aaaaaaaa", since matches() must cover the whole string.
            if (id.equals("9774d56d682e549c") || id.equals("0123456789abcdef")
                    || id.matches("(.)\\1+")) {
                throw new IllegalArgumentException();
            }
            String identity = id + "\n" + context.getPackageName() + "\n"
                    + signingFingerprint(context);
            deviceId = hash("RALDEVEL/AndroidTV/device/v1\n" + identity);
            secret = hash("RALDEVEL/AndroidTV/secret/v1\n" + identity);
            String prefix = hash("RALDEVEL/support/" + deviceId);
            // Support code is "HB-" plus the first 12 hex digits of the prefix hash in groups of
            // four, for example HB-ABCD-EF01-2345.
            support = "HB-" + prefix.substring(0, 4) + "-" + prefix.substring(4, 8)
                    + "-" + prefix.substring(8, 12);
        } catch (Exception ignored) {
            throw new IOException("Không thể xác định danh tính của TV này.");
        }

        try (InputStream input = context.getAssets().open("license.pem")) {
            // Reads at most 4096 bytes, strips the PEM armor and all whitespace, and leaves base64
            // of an X.509 SubjectPublicKeyInfo.
            String pem = new String(read(input, 4096), StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            KeyFactory factory = KeyFactory.getInstance("EC");
            publicKey = (ECPublicKey) factory.generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
            // A valid EC key on any curve other than P-256 fails here.
            if (!P256_ORDER.equals(publicKey.getParams().getOrder())) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ignored) {
            throw new IOException("Không thể đọc khóa xác minh giấy phép.");
        }
    }

    /**
     * Returns the SHA-256 of each signing certificate as hex, sorted and newline-joined, so the
     * result does not depend on the order the platform lists signers.
     */
    private static String signingFingerprint(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        String packageName = context.getPackageName();
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signing = packages.getPackageInfo(
                    packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            // With a single signer the first entry of the certificate history is used, so a later
            // key rotation keeps the same fingerprint.
            signers = signing.hasMultipleSigners()
                    ? signing.getApkContentsSigners()
                    : new Signature[]{signing.getSigningCertificateHistory()[0]};
        } else {
            signers = packages.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES).signatures;
        }
        if (signers == null || signers.length == 0) {
            throw new IllegalArgumentException();
        }

        String[] digests = new String[signers.length];
        // One MessageDigest is reused; digest() resets it after each certificate.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < signers.length; i++) {
            byte[] encoded = signers[i].toByteArray();
            if (encoded.length == 0) throw new IllegalArgumentException();
            digests[i] = hex(digest.digest(encoded));
        }
        Arrays.sort(digests);
        return String.join("\n", digests);
    }

    private static String hash(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomHex() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    /**
     * Uppercase hex, two characters per byte, so a SHA-256 hash yields 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append("0123456789ABCDEF".charAt((b & 0xff) >>> 4));
            out.append("0123456789ABCDEF".charAt(b & 0x0f));
        }
        return out.toString();
    }

    String supportCode() { return support; }

    /**
     * Each call uses a fresh nonce that the signed claims must echo, binding the response to this
     * request. The OS and name strings are cut to 100 characters.
     */
    JSONObject refresh() throws Exception {
        String nonce = randomHex();
        String systemVersion = "Android TV " + Build.VERSION.RELEASE;
        String deviceName = "RALDEVEL TV · " + Build.MODEL;
        JSONObject envelope = object("device/register", device()
                .put("nonce", nonce)
                .put("version", "1.1.15")
                .put("os", systemVersion.substring(0, Math.min(systemVersion.length(), 100)))
                .put("name", deviceName.substring(0, Math.min(deviceName.length(), 100))));
        try {
            byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
            byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            // The server sends a raw 64-byte r||s signature; der converts it to the ASN.1 form
            // that SHA256withECDSA verification expects.
            if (!verifier.verify(der(signature))) throw new IllegalArgumentException();

            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!deviceId.equals(claims.getString("device_id"))
                    || !nonce.equals(claims.getString("nonce")) || !checkBounds(claims)) {
                throw new IllegalArgumentException();
            }
            // Every failure in parsing, verification or checks is reported as the same
            // IOException.
            return claims;
        } catch (Exception ignored) {
            throw new IOException("Không thể xác minh giấy phép của TV.");
        }
    }

    /**
     * Example of passing bounds: issued 10:00, expires 10:30 at the latest, offline_until no later
     * than 10:00 the next day and not before expiry. issued_at may be up to 120 s in the future to
     * tolerate clock skew, and expiry must still be ahead of now.
     */
    private static boolean checkBounds(JSONObject claims) throws JSONException {
        Instant issuedAt = OffsetDateTime.parse(claims.getString("issued_at")).toInstant();
        Instant expiresAt = OffsetDateTime.parse(claims.getString("expires_at")).toInstant();
        Instant offlineUntil = OffsetDateTime.parse(claims.getString("offline_until")).toInstant();
        Instant now = Instant.now();
        if (!expiresAt.isAfter(issuedAt)
                || expiresAt.isAfter(issuedAt.plusSeconds(1800))
                || expiresAt.isAfter(offlineUntil)
                || offlineUntil.isAfter(issuedAt.plusSeconds(86400))
                || issuedAt.isAfter(now.plusSeconds(120))
                || !expiresAt.isAfter(now)) {
            return false;
        }

        String tier = claims.getString("tier");
        // Only trial licences and paid licences with an end date are bounded by valid_until.
        if (!"trial".equals(tier) && (!"paid".equals(tier) || claims.isNull("valid_until"))) return true;
        // For bounded tiers the licence must expire no later than valid_until, and offline_until
        // must equal expires_at exactly, so no offline grace extends past expiry.
        return !expiresAt.isAfter(OffsetDateTime.parse(claims.getString("valid_until")).toInstant())
                && offlineUntil.equals(expiresAt);
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s }. toByteArray adds a leading zero when the top bit
     * is set, so each integer is up to 33 bytes and the total stays at most 72, which fits the
     * single-byte length form.
     */
    private static byte[] der(byte[] signature) {
        if (signature.length != 64) throw new IllegalArgumentException();
        ByteArrayOutputStream out = new ByteArrayOutputStream(72);
        out.write(0x30);
        out.write(0);
        for (int offset = 0; offset < 64; offset += 32) {
            BigInteger part = new BigInteger(1, Arrays.copyOfRange(
                    signature, offset, offset + 32));
            // Zero or a value not below the curve order is rejected before verification.
            if (part.signum() == 0 || part.compareTo(P256_ORDER) >= 0) {
                throw new IllegalArgumentException();
            }
            byte[] encoded = part.toByteArray();
            out.write(0x02);
            out.write(encoded.length);
            out.write(encoded, 0, encoded.length);
        }
        byte[] result = out.toByteArray();
        // The sequence length is only known after both integers are written; the placeholder
        // written earlier is patched here.
        result[1] = (byte) (result.length - 2);
        return result;
    }

    private JSONObject device() throws JSONException {
        return new JSONObject().put("device_id", deviceId);
    }

    void presence(boolean active) throws Exception {
        api("device/presence", device().put("session", session).put("online", active));
    }

    JSONArray search(String query) throws Exception {
        // An empty or null query returns a default suggestion list sorted by view count.
        String normalized = query == null ? "" : query.trim();
        if (normalized.isEmpty()) {
            return array("search?device=" + deviceId + "&q=karaoke&order=viewCount&suggest=true");
        }
        Matcher existing = KARAOKE.matcher(normalized);
        // With no whole-word match, "karaoke " is prefixed, so "song" becomes "karaoke song".
        if (!existing.find()) {
            normalized = normalized.isEmpty() ? "karaoke" : "karaoke " + normalized;
        } else if (existing.find()) {
            // replaceAll resets the matcher and removes every occurrence: "karaoke song karaoke"
            // becomes "karaoke   song  ", and trimming and collapsing spaces give "karaoke song".
            normalized = ("karaoke " + existing.replaceAll(" ")).trim().replaceAll("\\s+", " ");
        }
        // The 500-character cap applies after normalization and before URL encoding.
        if (normalized.length() > 500) throw new IOException("Nội dung tìm kiếm quá dài.");
        // deviceId is hex, so it needs no encoding in the query string.
        return array("search?device=" + deviceId + "&q="
                + URLEncoder.encode(normalized, "UTF-8"));
    }

    void report(String videoId) throws Exception {
        // Accepts exactly 11 characters from letters, digits, underscore and hyphen.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
            throw new IOException("Mã video không hợp lệ.");
        }
        api("catalog/play", device().put("video_id", videoId));
    }

    JSONArray plans() throws Exception {
        return array("tv/plans?device=" + deviceId);
    }

    /**
     * months and amount must be JSON integers, not strings or decimals, and non-negative; the
     * upper bound on months makes the later getInt exact.
     */
    private static boolean validTerms(JSONObject value) {
        Object months = value.opt("months");
        Object amount = value.opt("amount");
        return (months instanceof Integer || months instanceof Long)
                && value.optLong("months") >= 0 && value.optLong("months") <= Integer.MAX_VALUE
                && (amount instanceof Integer || amount instanceof Long)
                && value.optLong("amount") >= 0;
    }

    JSONObject order(JSONObject plan) throws Exception {
        if (plan == null
                || !(plan.opt("id") instanceof String) || plan.optString("id").isEmpty()
                || !validTerms(plan)) {
            throw new IOException("Gói dịch vụ không hợp lệ.");
        }
        int months = plan.getInt("months");
        long amount = plan.getLong("amount");
        JSONObject order = purchase("tv/orders", device()
                .put("id", plan.getString("id"))
                .put("months", months).put("amount", amount));
        // The server must echo the requested months and amount; a price or term change between
        // listing and ordering is reported instead of accepted.
        if (order.optInt("months") != months || order.optLong("amount") != amount) {
            throw new IOException("Đơn thanh toán không khớp với gói đã chọn.");
        }
        return order;
    }

    JSONObject payment(String code) throws Exception {
        if (code == null || !ORDER_CODE.matcher(code).matches()) {
            throw new IOException("Mã đơn thanh toán không hợp lệ.");
        }
        // A null body makes this a GET request.
        JSONObject order = purchase("payment/orders/" + code + "?device=" + deviceId, null);
        if (!code.equals(order.optString("code"))) throw new IOException("Mã đơn thanh toán không khớp.");
        return order;
    }

    /**
     * Checks the shared order shape for both creation and lookup: code format, integer terms, one
     * of three statuses and a parseable expires_at.
     */
    private JSONObject purchase(String path, JSONObject body) throws Exception {
        JSONObject order = object(path, body);
        if (!ORDER_CODE.matcher(order.optString("code")).matches()
                || !validTerms(order)
                || !order.optString("status").matches("pending|paid|expired")) {
            throw new IOException("Thông tin đơn thanh toán không hợp lệ.");
        }
        try {
            OffsetDateTime.parse(order.optString("expires_at"));
        } catch (DateTimeParseException ignored) {
            throw new IOException("Thời hạn đơn thanh toán không hợp lệ.");
        }
        return order;
    }

    /**
     * Only https on the single allowed host, with no user info, no fragment and only the default
     * or 443 port, is accepted.
     */
    Bitmap qr(String source) throws Exception {
        URL url;
        try {
            URI uri = new URI(source);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"qr.sepay.vn".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IllegalArgumentException();
            }
            url = uri.toURL();
        } catch (Exception ignored) {
            throw new IOException("Đường dẫn mã QR không hợp lệ.");
        }

        // The bearer argument is null, so no secret is attached and the Accept header asks for an
        // image.
        byte[] bytes = download(url, null, null);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels; an undecodable
        // image leaves them below 1 and is rejected.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 2048 || bounds.outHeight > 2048) {
            throw new IOException("Kích thước ảnh mã QR không hợp lệ.");
        }
        // The 2048 limit caps a full decode at about 16 MB for a 4-byte-per-pixel bitmap.
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) throw new IOException("Không thể đọc ảnh mã QR.");
        return image;
    }

    private JSONObject object(String path, JSONObject body) throws IOException {
        try { return new JSONObject(api(path, body)); }
        catch (JSONException ignored) { throw new IOException("Dữ liệu từ máy chủ không hợp lệ."); }
    }

    private JSONArray array(String path) throws IOException {
        try { return new JSONArray(api(path, null)); }
        catch (JSONException ignored) { throw new IOException("Danh sách từ máy chủ không hợp lệ."); }
    }

    private String api(String path, JSONObject body) throws IOException {
        byte[] content = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // Sends a POST when a body is given, otherwise a GET, always with the secret as the bearer
        // token.
        return new String(download(new URL(API + path), secret, content), StandardCharsets.UTF_8);
    }

    private static byte[] download(URL url, String bearer, byte[] content) throws IOException {
        HttpsURLConnection connection = null;
        int status;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status reaches the generic rejection below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", bearer == null ? "image/*" : "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (content != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(content); }
            }
            status = connection.getResponseCode();
            // An empty body here makes object and array fail JSON parsing with their own messages.
            if (status == 204 || status == 205) return new byte[0];
            if (status >= 200 && status < 300) {
                try (InputStream input = connection.getInputStream()) {
                    return read(input, 2 * 1024 * 1024);
                }
            }
        } catch (SocketTimeoutException ignored) {
            // Caught before the general IOException because SocketTimeoutException is a subclass
            // of it.
            throw new IOException("Máy chủ phản hồi quá chậm. Vui lòng thử lại.");
        } catch (IOException | RuntimeException ignored) {
            // Any IOException raised inside, including the size limit in read, surfaces as this
            // connection message.
            throw new IOException("Không thể tải dữ liệu. Vui lòng kiểm tra kết nối mạng.");
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Error statuses are reported after the connection is closed.
        if (status == 409) throw new IOException("Gói dịch vụ đã thay đổi. Vui lòng chọn lại.");
        if (status == 429) throw new IOException("Có quá nhiều yêu cầu. Vui lòng thử lại sau.");
        // Statuses other than 2xx that have no specific message fall through to this one, which
        // includes the code.
        throw new IOException("Máy chủ từ chối yêu cầu (HTTP " + status + ").");
    }

    /**
     * The check runs before each write, so output never exceeds limit; with limit 4096, any chunk
     * that would take the total past 4096 bytes throws.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (count > limit - output.size()) throw new IOException("Dữ liệu vượt quá dung lượng cho phép.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
