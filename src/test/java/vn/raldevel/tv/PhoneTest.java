/*
 * Exercises the phone side: the pairing QR, the room's static pages and its JSON API, driven over
 * a raw socket as the phone's browser would drive them. Each test starts the TV and applies claims
 * directly, since apply() is what opens the room; results are checked against the TV's fields and
 * TvAppServer's play counts.
 */
package vn.raldevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.raldevel.tv.TvHost.until;

import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tvapp.TvAppServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    static TvActivity trial() throws Exception {
        // apply() calls update() on this thread, so room and pairing exist when it returns.
        TvActivity tv = TvHost.start().get();
        tv.apply(LicenceTest.claims("trial"));
        return tv;
    }

    /** The text of the QR code in image. */
    static String decode(Bitmap image) throws Exception {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // PURE_BARCODE suits an image that holds the unscaled code and nothing else.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * Sends one request to the room as the phone's browser does, over a plain socket, as
     * HttpURLConnection drops the Host and Origin headers; returns the body of a 200 answer.
     */
    static String http(TvActivity tv, String method, String path, String body) throws Exception {
        URI room = URI.create(tv.room.url());
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(room.getHost(), room.getPort())) {
            OutputStream output = socket.getOutputStream();
            // The fragment of the room URL is sent as the bearer token; Host and Origin carry the
            // room's own authority.
            output.write((method + " " + path + " HTTP/1.1\r\nHost: " + room.getAuthority()
                    + "\r\nOrigin: http://" + room.getAuthority() + "\r\nAuthorization: Bearer " + room.getFragment()
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            output.write(content);
            // Reads to the end of the stream, so this returns only once the server closes the
            // connection.
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The whole answer serves as the failure message, so a refusal shows its status line
            // and headers.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
            // The body starts after the blank line that ends the headers.
            return answer.substring(answer.indexOf("\r\n\r\n") + 4);
        }
    }

    static JSONObject api(TvActivity tv, JSONObject message) throws Exception {
        return new JSONObject(http(tv, "POST", "/api", message.toString()));
    }

    @Test
    public void pairingShowsTheRoomThatServesThePage() throws Exception {
        TvActivity tv = trial();
        // The QR must carry exactly the URL the server answers at.
        assertEquals(tv.room.url(), decode(tv.pairing));
        for (String[] page : new String[][]{{"/", "phone.html"}, {"/phone.css", "phone.css"}, {"/phone.js", "phone.js"}}) {
            try (InputStream asset = tv.getAssets().open(page[1])) {
                // Each path must serve its asset byte for byte; the GET is sent with an empty
                // body.
                assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), http(tv, "GET", page[0], ""));
            }
        }
    }

    @Test
    public void searchFindsSongsAndSuggestsTheMostPlayed() throws Exception {
        TvActivity tv = trial();
        JSONArray found = api(tv, new JSONObject().put("type", "search").put("query", "Queen rhapsody"))
                .getJSONArray("items");
        assertEquals(1, found.length());
        // The query must yield this single item.
        assertEquals("fJ9rUzIMcZQ", found.getJSONObject(0).getString("id"));

        // Adds one play, so the suggestions below reflect a fresh count.
        api(tv, new JSONObject().put("type", "play").put("id", "60ItHLz5WEA").put("title", "Alan Walker - Faded"));
        // A blank query returns suggestions instead of matches: twelve items, each played at least
        // as often as the next.
        JSONArray suggested = api(tv, new JSONObject().put("type", "search").put("query", " "))
                .getJSONArray("items");
        assertEquals(12, suggested.length());
        for (int i = 1; i < suggested.length(); i++) {
            assertTrue(TvAppServer.plays.get(suggested.getJSONObject(i - 1).getString("id"))
                    >= TvAppServer.plays.get(suggested.getJSONObject(i).getString("id")));
        }
    }

    @Test
    public void playCountsTheSongShowsItAndBackStopsIt() throws Exception {
        TvActivity tv = trial();
        int plays = TvAppServer.plays.get("YQHsXMglC9A");
        JSONObject song = new JSONObject().put("type", "play").put("id", "YQHsXMglC9A").put("title", "Adele - Hello");
        // report() runs before the reply is sent, so the count has already risen when ok comes
        // back.
        assertTrue(api(tv, song).getBoolean("ok"));
        assertEquals(plays + 1, (int) TvAppServer.plays.get("YQHsXMglC9A"));
        // play() runs later on the UI thread, so the test waits for the song.
        until(() -> tv.song != null);
        assertEquals("YQHsXMglC9A", tv.song.getString("id"));
        assertEquals("https://www.youtube.com/embed/YQHsXMglC9A?autoplay=1", shadowOf(tv.player).getLastLoadedUrl());
        // needsFilm() is false while a song plays.
        assertEquals(View.GONE, tv.film.getVisibility());

        // A ten-character id is refused by report with the server's message, and handle answers ok
        // false; song.put changes the same message object.
        JSONObject refused = api(tv, song.put("id", "YQHsXMglC9"));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Mã video không hợp lệ.", refused.getString("message"));

        // Back on home with a song stops it and brings the film back.
        TvHost.key(tv, "back");
        assertNull(tv.song);
        assertNull(tv.player);
        assertEquals(View.VISIBLE, tv.film.getVisibility());
    }

    @Test
    public void songsNeedActiveClaims() throws Exception {
        TvActivity tv = TvHost.start().get();
        // Expired claims open the room but fail active(), so both requests are refused before any
        // TvApi call.
        tv.apply(LicenceTest.claims("expired"));
        for (String type : new String[]{"search", "play"}) {
            JSONObject answer = api(tv, new JSONObject().put("type", type).put("query", "").put("id", "YQHsXMglC9A"));
            assertFalse(answer.getBoolean("ok"));
            assertEquals("TV chưa có giấy phép sử dụng.", answer.getString("message"));
        }
    }
}
