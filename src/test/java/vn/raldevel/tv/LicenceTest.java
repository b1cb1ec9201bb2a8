/*
 * Checks how the TV handles the licence server's answers: a refused first check with its message
 * and support code, presence reported on start and stop, and how applied claims decide activity,
 * the film, the plan list and the locked state. The TV starts through TvHost.start() against
 * TvAppServer, whose counters are read before each step because every test in the run shares them.
 */
package vn.raldevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.raldevel.tv.TvHost.until;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tvapp.TvAppServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The text the server's 403 produces through TvApi; the tests wait for it instead of waiting a
     * fixed time.
     */
    static final String REFUSED = "Máy chủ từ chối yêu cầu (HTTP 403).";

    /** Claims as TvApi hands them on once verified: next check in 30 minutes, valid for a week. */
    static JSONObject claims(String tier) throws Exception {
        // expires_at and offline_until are both 30 minutes ahead, so the scheduled refresh lands
        // exactly when offline use ends.
        OffsetDateTime now = OffsetDateTime.now();
        return new JSONObject().put("tier", tier).put("issued_at", now.toString())
                .put("expires_at", now.plusMinutes(30).toString())
                .put("offline_until", now.plusMinutes(30).toString())
                .put("valid_until", now.plusDays(7).toString());
    }

    /** The texts the stage draws. */
    static List<String> texts(TvActivity tv) {
        List<String> texts = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is recorded; the bitmap just
        // gives the canvas a size.
        TvHost.draw(tv, new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void startShowsTheRefusalAndOkAsksAgain() throws Exception {
        // Read first, since earlier tests may already have registered and opened sessions.
        int registers = TvAppServer.registers.get();
        Set<String> sessions = new HashSet<>(TvAppServer.online.keySet());
        ActivityController<TvActivity> controller = TvHost.start();
        TvActivity tv = controller.get();
        // Without claims active() is false, so the failure lands in subscription.
        until(() -> tv.subscription.equals(REFUSED));
        assertTrue(tv.support.matches("HB-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertTrue(texts(tv).containsAll(List.of("Giấy phép RALDEVEL", REFUSED, "Mã thiết bị   " + tv.support)));
        int refused = TvAppServer.registers.get();
        assertTrue(refused > registers);

        // OK on home without active claims runs refresh(), which registers again.
        TvHost.key(tv, "ok");
        until(() -> TvAppServer.registers.get() > refused);

        until(() -> TvAppServer.online.size() > sessions.size());
        // The new session is the key that was not there before start.
        String session = TvAppServer.online.keySet().stream().filter(key -> !sessions.contains(key)).findFirst().get();
        assertTrue(TvAppServer.online.get(session));
        // Stopping runs onStop, which reports this session offline.
        controller.pause().stop();
        until(() -> !TvAppServer.online.get(session));
    }

    @Test
    public void claimsDecideWhatTheTvOffers() throws Exception {
        TvActivity tv = TvHost.start().get();
        until(() -> tv.subscription.equals(REFUSED));
        JSONObject trial = claims("trial");
        // Applied directly, as TvApi would hand them on after checking them.
        tv.apply(trial);
        assertTrue(tv.active());
        assertTrue(tv.subscription.endsWith(TvActivity.date(trial.getString("valid_until"))));
        assertTrue(tv.needsFilm());

        // the next check, at expires_at, is refused while the trial still holds
        int registers = TvAppServer.registers.get();
        // Advances the looper's clock 30 minutes so the refresher posted for expires_at fires; the
        // real clock has not moved, so the trial still holds and the refusal goes to problem.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        until(() -> tv.problem.equals(REFUSED));
        assertTrue(TvAppServer.registers.get() > registers);
        assertTrue(tv.active());

        // Expired claims are inactive but still allow buying, so apply() opens the plan list.
        tv.apply(claims("expired"));
        assertFalse(tv.active());
        assertEquals("plans", tv.screen);

        // Blocked claims forbid buying, and the stage shows the locked text.
        tv.apply(claims("blocked"));
        assertFalse(tv.canBuy());
        assertTrue(texts(tv).contains("Thiết bị đang bị khóa"));
    }
}
