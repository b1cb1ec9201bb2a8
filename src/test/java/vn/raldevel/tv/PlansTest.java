/*
 * Walks the plan list and payment screens with remote keys: paging, ordering a paid plan through
 * its bank QR until the server marks it paid, confirming a free plan, refusing a price changed on
 * the TV, and buying from the phone. Each key test reaches the plan list by applying expired
 * claims and waits until the ten plans have loaded.
 */
package vn.raldevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.raldevel.tv.LicenceTest.texts;
import static vn.raldevel.tv.TvHost.key;
import static vn.raldevel.tv.TvHost.until;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tvapp.TvAppServer;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /** The TV with expired claims, which open the plans screen, once the plans are in. */
    static TvActivity plans() throws Exception {
        TvActivity tv = TvHost.start().get();
        tv.apply(LicenceTest.claims("expired"));
        // Expired claims run openPlans(); loading false means the fetch has finished.
        until(() -> tv.plans.length() == 10 && !tv.loading);
        return tv;
    }

    @Test
    public void plansListTheOffersAndPageByNine() throws Exception {
        TvActivity tv = plans();
        // Nine plans fit on a page, so ten plans make two pages.
        assertTrue(texts(tv).containsAll(List.of("Trang 1 / 2", "Ưu đãi 1 tháng", "Nhận miễn phí", "24 tháng", "899.000 ₫")));
        // From 0: left stays at 0, right gives 1, then down gives 4, 7 and 10, which is clamped to
        // 9, the last plan, on page 2.
        for (String move : new String[]{"left", "right", "down", "down", "down"}) key(tv, move);
        assertEquals(9, tv.selected);
        assertTrue(texts(tv).containsAll(List.of("Trang 2 / 2", "Trọn đời")));
        key(tv, "back");
        assertEquals("home", tv.screen);
    }

    @Test
    public void paidPlanShowsItsOrderUntilPaid() throws Exception {
        TvActivity tv = plans();
        // Index 1 is a paid plan, so OK orders it at once.
        key(tv, "right");
        key(tv, "ok");
        until(() -> tv.order != null && tv.bank != null);
        String code = tv.order.getString("code");
        assertTrue(TvAppServer.orders.containsKey(code));
        assertTrue(texts(tv).containsAll(List.of("MBBank   0000123456789", "CONG TY RALDEVEL", code,
                "Hạn thanh toán   " + TvActivity.date(tv.order.getString("expires_at")))));
        // The bank QR joins bank, account, amount and order code with '|'; this plan costs 49000.
        assertEquals("MBBank|0000123456789|49000|" + code, PhoneTest.decode(tv.bank));

        // Fires the first poll; the sleep lets its background call finish, and idle() applies the
        // result, which is still unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("payment", tv.screen);
        assertEquals("Đang chờ thanh toán…", tv.note);

        int registers = TvAppServer.registers.get();
        // Marks the order paid on the server; the next poll returns home, and refresh() registers
        // once more.
        TvAppServer.orders.get(code).put("status", "paid");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(() -> tv.home() && TvAppServer.registers.get() == registers + 1);
    }

    @Test
    public void freePlanWaitsForConfirmation() throws Exception {
        TvActivity tv = plans();
        // Index 0 is the free plan, which waits for OK instead of ordering.
        key(tv, "ok");
        assertEquals("payment", tv.screen);
        assertEquals("gift-1", tv.confirmId);
        assertTrue(texts(tv).contains("OK    Xác nhận kích hoạt"));
        // The second OK places the order, with amount 0.
        key(tv, "ok");
        until(() -> tv.order != null);
        assertEquals(0, tv.order.getLong("amount"));
        key(tv, "back");
        assertEquals("plans", tv.screen);
    }

    @Test
    public void changedPriceIsRefused() throws Exception {
        TvActivity tv = plans();
        // The TV's copy of plan 1 gets a price the server does not hold, so the order is refused
        // with the server's note and no order is kept.
        tv.plans.getJSONObject(1).put("amount", 39000);
        key(tv, "right");
        key(tv, "ok");
        until(() -> tv.note.equals("Gói dịch vụ đã thay đổi. Vui lòng chọn lại."));
        assertNull(tv.order);
    }

    @Test
    public void phoneListsPlansAndBuysOnTheTv() throws Exception {
        TvActivity tv = PhoneTest.trial();
        JSONArray plans = PhoneTest.api(tv, new JSONObject().put("type", "plans")).getJSONArray("plans");
        assertEquals(10, plans.length());
        // The purchase runs choose() on the UI thread; index 6 is the twelve-month plan at 469000.
        assertTrue(PhoneTest.api(tv, new JSONObject().put("type", "buy").put("plan", plans.get(6))).getBoolean("ok"));
        until(() -> tv.order != null);
        assertEquals("payment", tv.screen);
        assertEquals("month-12", tv.chosen.getString("id"));
        assertEquals(469000, tv.order.getLong("amount"));
    }
}
