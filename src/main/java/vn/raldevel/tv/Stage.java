/*
 * A custom View that paints the whole TV screen from state held on its TvActivity, reading fields
 * such as pairing, plans, selected, chosen, order and note on every redraw. onDraw scales a fixed
 * 1280x720 layout onto the view and then picks one screen. It draws nothing in one playback state,
 * a bottom overlay with small panels when the film is ready, or else a full gradient screen with
 * plans, payment, the karaoke prompt or a license or blocked message. The helpers box, text and
 * image share one Paint, so each sets the colour, size, typeface or filtering it needs before
 * drawing.
 */
package vn.raldevel.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

final class Stage extends View {
    final int white = 0xfff4f8fc, muted = 0xffafc4cf, mint = 0xff48eed2, dark = 0xff0b1720,
            panel = 0xff172c38, pink = 0xffffa1c4;
    /**
     * shade fades from fully transparent at y 448 to nearly opaque at y 720 and darkens the bottom
     * strip of the film overlay. gradient runs diagonally across the full layout as the normal
     * background. Both are in layout units because onDraw scales the canvas before drawing.
     */
    final Shader shade = new LinearGradient(0, 448, 0, 720, 0x00071019, 0xf508111a, Shader.TileMode.CLAMP),
            gradient = new LinearGradient(0, 0, 1280, 720, new int[]{0xff102831, 0xff09131d, 0xff261a2a}, null, Shader.TileMode.CLAMP);
    final Bitmap icon;
    /**
     * Shared by every helper, so any state left on it carries into the next draw call.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final TvActivity activity;

    Stage(TvActivity activity) {
        super(activity);
        this.activity = activity;
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.raldevel);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Takes an origin and a size rather than two corners.
     */
    void box(Canvas canvas, float x, float y, float width, float height, int color, float radius) {
        paint.setColor(color);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    void text(Canvas canvas, String value, float x, float y, int size, int color, boolean bold) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Scales the bitmap to the given width and keeps its aspect ratio: a 100x50 bitmap at width
     * 198 gets height 99. A null bitmap draws nothing. smooth turns bitmap filtering on or off,
     * and the pairing bitmap is drawn with it off so its pixel edges stay hard.
     */
    void image(Canvas canvas, Bitmap value, int x, int y, int width, boolean smooth) {
        if (value == null) {
            return;
        }
        paint.setFilterBitmap(smooth);
        int height = Math.round((float) width * value.getHeight() / value.getWidth());
        canvas.drawBitmap(value, null, new Rect(x, y, x + width, y + height), paint);
    }

    /**
     * The white frame is 202 wide around a 198-wide image, leaving a 2-unit border. Without a
     * pairing bitmap, a network hint appears only when phones are allowed and the status is not
     * "blocked". Otherwise nothing is drawn here.
     */
    void pairing(Canvas canvas) {
        if (activity.pairing != null) {
            box(canvas, 1018, 52, 202, 202, white, 5);
            image(canvas, activity.pairing, 1020, 54, 198, false);
            text(canvas, "Chọn bài", 1066, 278, 23, mint, true);
            text(canvas, "Quét bằng điện thoại", 1023, 304, 19, muted, false);
        } else if (activity.phoneAllowed && !activity.status.equals("blocked")) {
            text(canvas, "Kết nối Wi-Fi hoặc LAN", 1020, 88, 19, pink, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout is drawn in fixed 1280x720 units and scaled to the view.
        canvas.scale(getWidth() / 1280f, getHeight() / 720f);
        // In this state the method returns after scaling and draws nothing at all.
        if (activity.home() && activity.song != null && activity.active() && activity.player != null) {
            return;
        }
        // Only the bottom strip and a few small panels are painted, and the rest of the view is
        // left undrawn.
        if (activity.needsFilm() && activity.film.ready) {
            // The colour is set to opaque white so the shader is drawn at full alpha, while the
            // shader supplies the actual colours.
            paint.setColor(white);
            paint.setShader(shade);
            canvas.drawRect(0, 448, 1280, 720, paint);
            // If the shader were not cleared, every later box and text would be filled with the
            // gradient.
            paint.setShader(null);
            box(canvas, 38, 30, 297, 70, 0xe10a1922, 18);
            image(canvas, icon, 52, 39, 52, true);
            text(canvas, "RALDEVEL", 115, 78, 35, white, true);
            text(canvas, "TV", 275, 78, 35, mint, true);
            if (activity.phoneAllowed) {
                box(canvas, 1002, 36, 234, 288, 0xec0b1821, 19);
                pairing(canvas);
            }
            // When a problem message is set, it replaces the prompt and uses size 30 instead of
            // 42.
            text(canvas, activity.problem.isEmpty() ? "Chọn bài trên điện thoại" : activity.problem, 56, 607,
                    activity.problem.isEmpty() ? 42 : 30, white, true);
            text(canvas, "OK   Cài đặt và mua gói", 58, 657, 23, mint, true);
            text(canvas, activity.subscription, 410, 657, 22, white, false);
            text(canvas, activity.support, 990, 657, 21, muted, true);
            return;
        }
        paint.setColor(white);
        paint.setShader(gradient);
        canvas.drawRect(0, 0, 1280, 720, paint);
        paint.setShader(null);
        image(canvas, icon, 54, 36, 52, true);
        text(canvas, "RALDEVEL", 117, 75, 35, white, true);
        text(canvas, "TV", 274, 75, 35, mint, true);
        // The pairing panel is hidden when the status is "blocked" or "disabled".
        if (!activity.status.equals("blocked") && !activity.status.equals("disabled")) {
            pairing(canvas);
        }
        // Plans and payment are shown only while canBuy() holds. Otherwise the screen falls
        // through to the active prompt or the license message.
        if (activity.screen.equals("plans") && activity.canBuy()) {
            plans(canvas);
        } else if (activity.screen.equals("payment") && activity.canBuy()) {
            payment(canvas);
        } else if (activity.active()) {
            text(canvas, "KARAOKE", 64, 231, 24, mint, true);
            text(canvas, "Chọn bài trên điện thoại", 60, 313, 66, white, true);
            text(canvas, "Kết nối cùng mạng với TV rồi quét mã QR.", 64, 376, 31, muted, false);
            text(canvas, activity.problem.isEmpty() ? activity.subscription : activity.problem, 64, 448, 23,
                    activity.problem.isEmpty() ? muted : pink, false);
            text(canvas, "OK    Cài đặt và mua gói", 64, 595, 24, white, true);
        } else {
            text(canvas, activity.status.equals("blocked") ? "Thiết bị đang bị khóa" : "Giấy phép RALDEVEL", 64, 285,
                    54, white, true);
            text(canvas, activity.status.equals("blocked") ? "Liên hệ kỹ thuật và cung cấp mã thiết bị bên dưới."
                    : activity.subscription, 64, 347, 26, pink, false);
            text(canvas, "OK    Kiểm tra lại", 64, 459, 23, mint, true);
        }
        text(canvas, "Mã thiết bị   " + activity.support, 64, 675, 19, muted, false);
        text(canvas, "Hỗ trợ   000 000 0000", 989, 675, 21, white, true);
    }

    void plans(Canvas canvas) {
        text(canvas, "Chọn gói sử dụng", 60, 156, 44, white, true);
        text(canvas, activity.subscription, 63, 197, 22, muted, false);
        // With an empty list the message is drawn, and the loop below then draws no cards because
        // count is zero.
        if (activity.plans.length() == 0) {
            text(canvas, activity.loading ? "Đang tải các gói…" :
                    "Chưa có gói khả dụng. Nhấn OK để thử lại.", 64, 337, 27, white, true);
        }
        int count = activity.plans.length();
        // Nine plans per page in three columns; rows get compact when there are more than six plans.
        int start = activity.selected / 9 * 9;
        boolean tall = count > 6;
        if (count > 9) {
            text(canvas, "Trang " + (start / 9 + 1) + " / " + ((count + 8) / 9), 741, 159, 22, muted, true);
        }
        for (int index = start; index < count && index < start + 9; index++) {
            JSONObject plan = activity.plans.optJSONObject(index);
            // start is a multiple of 9, so index % 3 matches the column within the page. For index
            // 13 with start 9, the card is in column 1 and row 1, so x = 367 and, when tall, y =
            // 218 + 118 = 336.
            int x = 64 + index % 3 * 303;
            int y = (tall ? 218 : 234) + (index - start) / 3 * (tall ? 118 : 157);
            boolean selected = index == activity.selected;
            boolean best = plan.optBoolean("best");
            int height = tall ? 101 : 135;
            if (selected) {
                box(canvas, x - 5, y - 5, 294, height + 10, mint, 21);
            }
            box(canvas, x, y, 284, height, selected ? 0xff17493f : panel, 16);
            // A missing amount reads as 0 through optLong, so such a plan counts as an offer. The
            // label order is best, then offer, then the plain brand.
            boolean offer = best || plan.optBoolean("offer") || plan.optLong("amount") == 0;
            text(canvas, best ? "ƯU ĐÃI TỐT NHẤT" : offer ? "KHUYẾN MÃI" : "RALDEVEL", x + 18,
                    y + (tall ? 23 : 30), 16, offer ? pink : muted, true);
            text(canvas, plan.optString("label"), x + 18, y + (tall ? 52 : 65), 25, white, true);
            // A free plan shows a claim label instead of a price. The text size is 26 in compact
            // rows, 28 when free and 32 otherwise.
            boolean free = offer && plan.optLong("amount") == 0;
            text(canvas, free ? "Nhận miễn phí" : money(plan.optLong("amount")), x + 18,
                    y + (tall ? 85 : 111), tall ? 26 : free ? 28 : 32, selected ? mint : white, true);
        }
        JSONObject chosen = activity.plans.optJSONObject(activity.selected);
        // Here a missing amount defaults to -1, so it does not trigger the free-offer help, unlike
        // on the cards. A non-empty note replaces this help text.
        String help = chosen != null && chosen.optLong("amount", -1) == 0 ?
                "Nhấn OK để nhận ưu đãi 0 ₫. Mỗi TV chỉ nhận một lần." :
                "Dùng các phím mũi tên để chọn     ·     OK để xem thanh toán";
        text(canvas, activity.note.isEmpty() ? help : activity.note, 64, 594, 22, mint, true);
        text(canvas, activity.active() ? "Quay lại để chọn bài trên điện thoại." :
                "Chọn gói trên điện thoại hoặc bằng điều khiển TV.", 64, 628, 19, muted, false);
    }

    /**
     * Locale.US fixes the grouping mark as a comma before it is swapped for a dot, so 99000
     * becomes "99.000 ₫".
     */
    String money(long value) {
        return String.format(Locale.US, "%,d", value).replace(',', '.') + " ₫";
    }

    void payment(Canvas canvas) {
        // No plan has been chosen, so nothing is drawn beyond the shared background.
        if (activity.chosen == null) {
            return;
        }
        text(canvas, "Gói " + activity.chosen.optString("label"), 60, 167, 46, white, true);
        text(canvas, money(activity.chosen.optLong("amount")), 63, 226, 40, mint, true);
        // Before an order exists, only the note appears, plus a confirm button when confirmId is
        // non-empty.
        if (activity.order == null) {
            text(canvas, activity.note, 64, 331, 24, white, true);
            if (!activity.confirmId.isEmpty()) {
                text(canvas, "Thời gian đã trả phí được giữ nguyên.", 64, 378, 23, muted, false);
                box(canvas, 64, 432, 351, 63, 0xff106557, 15);
                text(canvas, "OK    Xác nhận kích hoạt", 87, 473, 25, white, true);
            }
        } else {
            JSONObject order = activity.order;
            if (activity.bank != null) {
                // The width is what the bitmap would have at height 335, capped at 308. A 500x500
                // bitmap gives 335, which is capped to 308 and drawn 308x308.
                int size = Math.min(308, activity.bank.getWidth() * 335 / activity.bank.getHeight());
                image(canvas, activity.bank, 65, 251, size, true);
            } else {
                text(canvas, "QR thanh toán", 64, 346, 24, muted, true);
            }
            text(canvas, "QUÉT MÃ ĐỂ THANH TOÁN", 411, 278, 22, pink, true);
            text(canvas, order.optString("bank") + "   " + order.optString("account"), 411, 334, 28, white, true);
            // The explicit "" fallback leaves the line blank when there is no holder.
            text(canvas, order.optString("holder", ""), 411, 370, 22, white, false);
            text(canvas, "Nội dung chuyển khoản", 411, 430, 21, muted, false);
            text(canvas, order.optString("code"), 411, 475, 31, mint, true);
            // If expires_at is missing, getString throws, and the whole expiry line is skipped
            // while the rest of the screen still draws. Any exception from date() is handled the
            // same way.
            try {
                text(canvas, "Hạn thanh toán   " + TvActivity.date(order.getString("expires_at")), 411, 525,
                        20, white, false);
            } catch (Exception ignored) {
            }
            text(canvas, activity.note, 411, 567, 19, muted, false);
        }
        text(canvas, "Quay lại    Đổi gói", 64, 624, 21, muted, true);
    }
}
