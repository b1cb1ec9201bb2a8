/*
 * The one activity of the TV app. It owns the screen state that Stage paints and IdleFilm reads,
 * the TvApi client and the RoomServer that phones talk to. TvApi calls run one at a time on a
 * background thread; their results are applied on the UI thread, followed by update(). Claims
 * enter only through apply(), after TvApi has verified them.
 */
package vn.raldevel.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Inet4Address;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TvActivity extends Activity {
    /**
     * Renders times as hour:minute then day/month/year; date() uses it for the licence line and
     * the order's payment deadline.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy");

    Stage stage;
    IdleFilm film;
    /**
     * pairing is the QR image of the room URL and is set only once the room server has started;
     * bank is the payment QR for the order on screen and is cleared whenever a plan is chosen.
     */
    Bitmap pairing, bank;
    /**
     * phoneAllowed becomes true on the first apply() and from then on lets update() open the room;
     * loading is true only while openPlans() waits for the plan list.
     */
    boolean phoneAllowed, loading;
    /**
     * status holds the raw tier of the last claims and is empty before any arrive; screen is
     * "home", "plans" or "payment" and decides what keys do; confirmId is non-empty only while a
     * free plan waits for OK.
     */
    String status = "", subscription = "Đang kiểm tra giấy phép…", support = "", problem = "",
            screen = "home", note = "", confirmId = "";
    JSONArray plans = new JSONArray();
    /**
     * Index into plans; the key handler keeps it between 0 and length-1, or at 0 when the list is
     * empty.
     */
    int selected;
    /**
     * chosen is the plan on the payment screen, order is the order placed for it and the one
     * poll() watches, and song is the playing video, null when there is none.
     */
    JSONObject chosen, order, song;
    WebView player;

    TvApi api;
    RoomServer room;
    /**
     * Instant.MIN keeps active() false until apply() brings an offline_until.
     */
    private Instant offlineUntil = Instant.MIN;
    private FrameLayout frame;
    /**
     * A single thread, so TvApi calls run one after another in the order they were queued.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields because removeCallbacks matches by instance; each new this::refresh
     * expression would make a fresh Runnable that could not cancel an earlier post.
     */
    private final Runnable refresher = this::refresh, poller = this::poll;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        film = new IdleFilm(this);
        stage = new Stage(this);
        frame = new FrameLayout(this);
        frame.addView(film);
        frame.addView(stage);
        setContentView(frame);
        // If TvApi cannot be built, its message replaces the licence text and api stays null, so
        // no refresh, presence or purchase happens afterwards.
        try {
            api = new TvApi(this);
        } catch (Exception ex) {
            subscription = ex.getMessage();
            return;
        }
        support = api.supportCode();
        // The first licence check; its result arrives through apply() or through the failure
        // branch of refresh().
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the TV online; onStop reports it offline. Both ignore success and failure.
        presence(true);
    }

    @Override
    protected void onStop() {
        presence(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops pending refresher and poller posts first, so none of them fires after the executor
        // is shut down and the room is closed.
        main.removeCallbacksAndMessages(null);
        work.shutdown();
        if (room != null) room.close();
        stop();
        super.onDestroy();
    }

    private void presence(boolean online) {
        if (api != null) run(() -> {
            api.presence(online);
            return null;
        }, done -> {}, failed -> {});
    }

    /**
     * Runs call on the background thread, then done or failed (with the error's message) on the
     * UI thread, followed by update().
     */
    private <T> void run(Callable<T> call, Consumer<T> done, Consumer<String> failed) {
        // The worker builds the Runnable for the UI thread, so done receives the value and failed
        // receives the exception's message; update() follows either one, so the stage redraws
        // after every result.
        work.execute(() -> {
            Runnable result;
            try {
                T value = call.call();
                result = () -> done.accept(value);
            } catch (Exception ex) {
                result = () -> failed.accept(ex.getMessage());
            }
            Runnable apply = result;
            runOnUiThread(() -> {
                apply.run();
                update();
            });
        });
    }

    void update() {
        film.show(needsFilm());
        // The room opens only after claims have been applied once; while it stays null, each
        // update() tries again.
        if (phoneAllowed && room == null) openRoom();
        stage.invalidate();
    }

    /**
     * Starts the room server on the first IPv4 address of the active network. Without one, or
     * when the server fails to start, pairing stays null and Stage shows its network hint.
     */
    private void openRoom() {
        ConnectivityManager network = getSystemService(ConnectivityManager.class);
        LinkProperties link = network.getLinkProperties(network.getActiveNetwork());
        // With no link properties for the active network there is no room and no pairing code yet.
        if (link == null) return;
        for (LinkAddress address : link.getLinkAddresses()) {
            InetAddress local = address.getAddress();
            // Only IPv4 addresses are used; other address kinds are skipped.
            if (!(local instanceof Inet4Address)) continue;
            try {
                room = new RoomServer(this, local, this::handle);
                // Width and height 0 let the writer use its smallest size, so each QR module
                // becomes one pixel.
                BitMatrix code = new QRCodeWriter().encode(room.url(), BarcodeFormat.QR_CODE, 0, 0);
                Bitmap image = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
                for (int y = 0; y < code.getHeight(); y++) {
                    for (int x = 0; x < code.getWidth(); x++) {
                        image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                pairing = image;
            } catch (Exception ex) {
                // A server that was built before the QR step failed is closed, and room is left
                // null so a later update() retries.
                if (room != null) room.close();
                room = null;
            }
            // Returns after the first IPv4 address whether or not the server started; later
            // addresses are not tried.
            return;
        }
    }

    /**
     * The phone API; RoomServer calls it on its own threads, so what changes the screen is posted
     * to the UI thread.
     */
    private JSONObject handle(JSONObject msg) throws JSONException {
        // Built outside the try, because on an error the reply built in the catch replaces it
        // entirely.
        JSONObject reply = new JSONObject().put("ok", true);
        try {
            // optString gives "" for a missing type, which falls to default and is refused.
            switch (msg.optString("type")) {
                case "search":
                    // Checked on every request against the current claims, so claims that lapse
                    // after pairing cut the phone off without closing the room.
                    if (!active()) throw new IOException("TV chưa có giấy phép sử dụng.");
                    return reply.put("items", api.search(msg.optString("query")));
                case "play":
                    if (!active()) throw new IOException("TV chưa có giấy phép sử dụng.");
                    String id = msg.optString("id");
                    // report runs first on this server thread; if it throws, nothing plays and its
                    // message goes back to the phone.
                    api.report(id);
                    JSONObject item = new JSONObject().put("id", id).put("title", msg.optString("title"));
                    // Only id and title are passed on; play() must run on the UI thread because it
                    // builds a WebView.
                    runOnUiThread(() -> play(item));
                    return reply;
                case "plans":
                    // Plans and purchases are refused while api is null and for the blocked and
                    // disabled tiers; every other tier may buy.
                    if (!canBuy()) throw new IOException("TV không thể mua gói lúc này.");
                    return reply.put("plans", api.plans());
                case "buy":
                    if (!canBuy()) throw new IOException("TV không thể mua gói lúc này.");
                    JSONObject plan = msg.optJSONObject("plan");
                    if (plan == null) throw new IOException("Gói dịch vụ không hợp lệ.");
                    // choose() does not redraw by itself, so update() follows it; the phone's
                    // reply is sent before any order exists.
                    runOnUiThread(() -> {
                        choose(plan);
                        update();
                    });
                    return reply;
                default:
                    throw new IOException("Yêu cầu không hợp lệ.");
            }
        } catch (Exception ex) {
            // Every failure, from the gates above or from TvApi, becomes ok false carrying the
            // exception's message.
            return new JSONObject().put("ok", false).put("message", ex.getMessage());
        }
    }

    private void play(JSONObject item) {
        // Replaces any current video, so at most one WebView exists at a time.
        stop();
        song = item;
        player = new WebView(this);
        player.getSettings().setJavaScriptEnabled(true);
        // Together with autoplay=1 in the URL, this lets the embed start playing without a touch.
        player.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Index 0 places the player beneath film and stage, which FrameLayout draws after it.
        frame.addView(player, 0);
        player.loadUrl("https://www.youtube.com/embed/" + item.optString("id") + "?autoplay=1");
        update();
    }

    private void stop() {
        if (player != null) {
            frame.removeView(player);
            player.destroy();
        }
        player = null;
        song = null;
    }

    void refresh() {
        // Cancels a pending scheduled check, so after a manual refresh only the one scheduled by
        // its outcome remains.
        main.removeCallbacks(refresher);
        run(api::refresh, this::apply, error -> {
            // While claims still hold, the error goes to problem and the licence line stays;
            // otherwise it replaces the licence line. In both cases the check is retried after 60
            // s.
            if (active()) problem = error;
            else subscription = error;
            main.postDelayed(refresher, 60_000);
        });
    }

    /**
     * The one place where claims enter: TvApi has checked their signature, device, nonce and time
     * bounds.
     */
    void apply(JSONObject claims) {
        status = claims.optString("tier");
        offlineUntil = OffsetDateTime.parse(claims.optString("offline_until")).toInstant();
        // Claims of any tier allow the phone room once they arrive here.
        phoneAllowed = true;
        problem = "";
        // Known tiers get fixed labels; any other tier, such as "blocked", is shown as-is after
        // the prefix.
        String tier = status.equals("trial") ? "Dùng thử" : status.equals("paid") ? "Đã kích hoạt"
                : status.equals("expired") ? "Đã hết hạn" : "Trạng thái: " + status;
        // When valid_until is JSON null or absent, only the tier label is shown.
        subscription = claims.isNull("valid_until") ? tier
                : tier + "   ·   Hạn dùng " + date(claims.optString("valid_until"));
        Instant next = OffsetDateTime.parse(claims.optString("expires_at")).toInstant();
        main.removeCallbacks(refresher);
        // The next check runs at expires_at; for example, expires_at 30 minutes ahead gives a
        // delay of 1,800,000 ms, and one already past gives 0, so the check runs at once.
        main.postDelayed(refresher, Math.max(0, Duration.between(Instant.now(), next).toMillis()));
        // Inactive claims that still allow buying take the TV straight to the plan list, as
        // expired ones do; blocked and disabled claims leave the screen as it is.
        if (!active() && canBuy()) openPlans();
        update();
    }

    /**
     * Tier and clock must both agree: paid claims past offline_until count as inactive until a new
     * check succeeds.
     */
    boolean active() {
        return (status.equals("trial") || status.equals("paid"))
                && Instant.now().isBefore(offlineUntil);
    }

    boolean canBuy() {
        return api != null && !status.equals("blocked") && !status.equals("disabled");
    }

    boolean home() {
        return screen.equals("home");
    }

    boolean needsFilm() {
        return home() && active() && song == null;
    }

    static String date(String iso) {
        // Moves the instant into the device's time zone before formatting, so the hour shown
        // follows the local clock.
        return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DATE);
    }

    private void openPlans() {
        // The screen switches at once, with loading set, before the list arrives; the old plans
        // stay in the field until then.
        screen = "plans";
        note = "";
        loading = true;
        run(api::plans, list -> {
            loading = false;
            plans = list;
            selected = 0;
        }, error -> {
            loading = false;
            // On failure the previous list stays and the note shows the reason.
            note = error;
        });
    }

    /**
     * Opens payment for a plan: a free one waits for OK, any other is ordered at once.
     */
    private void choose(JSONObject plan) {
        // Stops polling any earlier order before its fields are cleared.
        main.removeCallbacks(poller);
        screen = "payment";
        chosen = plan;
        order = null;
        bank = null;
        confirmId = "";
        note = "";
        // The default of -1 keeps a plan without an amount from counting as free; only an explicit
        // 0 waits for OK, as the test's "gift-1" does, putting its id in confirmId.
        if (plan.optLong("amount", -1) == 0) {
            confirmId = plan.optString("id");
            note = "Nhấn OK để xác nhận nhận gói miễn phí.";
        } else {
            placeOrder();
        }
    }

    private void placeOrder() {
        // Captured so that late results can be matched against the plan still on screen.
        JSONObject plan = chosen;
        // Clearing confirmId makes further OK presses on this screen do nothing, so a free plan is
        // ordered once per confirmation.
        confirmId = "";
        note = "Đang tạo đơn thanh toán…";
        run(() -> api.order(plan), made -> {
            // Drops the order if the user went back or picked another plan while it was being
            // made.
            if (chosen != plan || !screen.equals("payment")) return;
            order = made;
            note = "Đang chờ thanh toán…";
            // The QR image comes from a second queued call; it is kept only while this order is
            // still shown, and a failure leaves bank null.
            run(() -> api.qr(made.optString("qr")), image -> {
                if (order == made) bank = image;
            }, failed -> {});
            // Polling starts 5 s after the order appears.
            main.postDelayed(poller, 5_000);
        }, error -> {
            if (chosen == plan) note = error;
        });
    }

    /**
     * Asks for the shown order's state every 5 seconds while it is on screen.
     */
    private void poll() {
        // shown pins the order this poll belongs to, so results for a replaced order are
        // discarded.
        JSONObject shown = order;
        if (shown == null || !screen.equals("payment")) return;
        run(() -> api.payment(shown.optString("code")), state -> {
            if (order != shown || !screen.equals("payment")) return;
            // On paid, the order is cleared, the TV returns home and asks for fresh claims; on
            // expired, polling stops; any other status polls again in 5 s.
            switch (state.optString("status")) {
                case "paid":
                    order = null;
                    screen = "home";
                    refresh();
                    break;
                case "expired":
                    note = "Đơn thanh toán đã hết hạn. Quay lại để chọn gói khác.";
                    break;
                default:
                    main.postDelayed(poller, 5_000);
            }
        }, error -> {
            // On errors the same order keeps being polled, and the message is shown in the
            // meantime.
            if (order != shown) return;
            note = error;
            main.postDelayed(poller, 5_000);
        });
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        boolean back = code == KeyEvent.KEYCODE_BACK;
        // 0 for any key that is not a direction.
        int move = move(code);
        if (home() && ok) {
            // On home, OK opens the plans while claims are active; otherwise it retries the
            // licence check.
            if (active()) openPlans();
            else if (api != null) refresh();
        } else if (home() && back && song != null) {
            // Back on home only stops a playing video; with none it falls through to the system's
            // handling below.
            stop();
        } else if (screen.equals("plans") && (ok || back || move != 0)) {
            // Back returns home, a direction moves the selection clamped to the list, and OK picks
            // the plan or reloads an empty list. With 10 plans and selected 9, down gives min(9,
            // 12) = 9; with an empty list min(-1, …) is lifted to 0.
            if (back) screen = "home";
            else if (!ok) selected = Math.max(0, Math.min(plans.length() - 1, selected + move));
            else if (plans.length() == 0) openPlans();
            else choose(plans.optJSONObject(selected));
        } else if (screen.equals("payment") && ok && !confirmId.isEmpty()) {
            // Only a free plan waiting for confirmation reaches this; paid plans ignore OK on this
            // screen.
            placeOrder();
        } else if (screen.equals("payment") && back) {
            // Leaving payment stops the polling before the list is shown again.
            main.removeCallbacks(poller);
            screen = "plans";
            note = "";
        } else {
            // Keys that no branch handles go to Activity, for example back on home with no video
            // playing.
            return super.onKeyDown(code, event);
        }
        update();
        return true;
    }

    private static int move(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return -1;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 1;
            // Vertical moves step by three entries and horizontal moves by one; from 0, right and
            // then down three times give 1, 4, 7 and 10, which the handler clamps to the last
            // index.
            case KeyEvent.KEYCODE_DPAD_UP: return -3;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 3;
            default: return 0;
        }
    }
}
