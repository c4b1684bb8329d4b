/*
 * Tests the end-of-trip bill, paying it by balance, WeChat or Alipay, the lock-and-return screen
 * and the prepaid day plan, all against the test server's state. The order helper writes an order
 * for the seeded user into that state, with a trip whose route runs due north between two points.
 * The tests then read the screens' texts and the server's order status, balance and trade records.
 * Bills are opened the way the main screen opens them and kept in a list so the After step can
 * pause them. The Alipay answer is reset to unpaid after every test.
 */
package com.welteza.tezhicar.pay;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.EndTripActivity;
import com.welteza.tezhicar.activity.HuangActivity;
import com.welteza.tezhicar.activity.PayActivity;
import com.welteza.tezhicar.okhttp.HttpRequestManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 2-5: the end-trip bill, paying it, locking and returning, the prepaid plan. */
public class PayTest extends AppTest {

    /**
     * Matches a shown period: month-day hour:minute, the joining character, then month-day
     * hour:minute again.
     */
    private static final String PERIOD = "\\d\\d-\\d\\d \\d\\d:\\d\\d至\\d\\d-\\d\\d \\d\\d:\\d\\d";
    private final List<ActivityController<EndTripActivity>> bills = new ArrayList<>();

    @After
    public void unpaidAndBillsPaused() {
        // Alipay is set back to answering unpaid, so a test that made it pay does not leak into
        // the next one.
        PayTask.setAnswerPaid(false);
        for (ActivityController<EndTripActivity> c : bills) {
            c.pause();
        }
    }

    /** Opens the bill as MainActivity does (no extras), kept to pause it at the end: its refresh runs on a Timer thread. */
    private EndTripActivity bill() {
        ActivityController<EndTripActivity> c = Robolectric.buildActivity(EndTripActivity.class,
                new Intent().setClassName("com.welteza.tezhicar", EndTripActivity.class.getName())).setup();
        bills.add(c);
        idle();
        return c.get();
    }

    /** Puts an order of the seed user on a car; a trip (status above 1) ran for the given seconds over 1001 m, ended now. */
    private static void order(String carId, String chargeType, String status, long seconds) {
        // Times are in seconds: the trip started the given number of seconds ago, and the booking
        // one minute before that. Status "1" is a booking without a trip, so it gets no trip
        // fields.
        long now = System.currentTimeMillis() / 1000, start = now - seconds;
        // The two route points differ by 0.009 degrees of latitude at the same longitude, about
        // 1001 m, which is the distance the bills show.
        String trip = status.equals("1") ? "" : String.format(Locale.US, ",started:%d,ended:%d,planStart:%d,routeId:'r9',"
                + "route:[{lat:'30.5018',lng:'114.3052',t:%d},{lat:'30.5108',lng:'114.3052',t:%d}]", start, now, start, start, now);
        JsonObject o = new JsonParser().parse("{id:'o9',carId:'" + carId + "',chargeType:'" + chargeType + "',timetype:'2',maintenancefee:'5.00',"
                + "status:'" + status + "',reserved:" + (start - 60) + ",paid:'0.00'" + trip + "}").getAsJsonObject();
        // Gson's add replaces any order the user already had, so every call leaves exactly one
        // order.
        Server.user(PHONE).add("order", o);
        // The car is marked as held by the user, and the login comes last, so screens start with
        // the order already in place.
        car(carId).addProperty("user", PHONE);
        loggedIn();
    }

    private static String status() {
        return Server.user(PHONE).getAsJsonObject("order").get("status").getAsString();
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.cl_pop_listview);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter and its name label read, so no layout pass is
            // needed.
            out.add(text(list.getAdapter().getView(i, null, list), R.id.tv_name));
        }
        return out;
    }

    // job 2: the bill of a time and distance trip, a chosen coupon recomputes it, the balance is shown
    @Test
    public void billShowsTimeAndDistancePartsAndAChosenCouponRecomputesIt() {
        order("101", "1", "4", 1800);
        EndTripActivity end = bill();
        // 25.70 is the 12.00 start fee plus 7.50 for 30 minutes plus 1.20 for 1001 m plus the 5.00
        // maintenance fee.
        await(() -> text(end, R.id.tv_money).equals("25.70"));
        assertEquals("公里+时间", text(end, R.id.tv_ccharge_type));
        assertEquals(View.VISIBLE, end.findViewById(R.id.fl_1).getVisibility());
        assertEquals("12.00元 30分钟0秒 7.50元 1001米 1.20元 5.00元", text(end, R.id.tv_start_money) + " " + text(end, R.id.tv_time) + " "
                + text(end, R.id.tv_time_money) + " " + text(end, R.id.tv_use) + " " + text(end, R.id.tv_use_money) + " "
                + text(end, R.id.tv_maintenancefee));
        // The balance label fills in separately from the total, so it is awaited on its own.
        await(() -> text(end, R.id.tv_balance).equals("余额支付(余额200.00元)"));
        assertEquals("不使用优惠券", text(end, R.id.btn_select_area));

        click(end, R.id.btn_select_area);
        ListView coupons = popupList();
        assertEquals(Arrays.asList("不使用优惠券", "代金券（优惠额度：5元）", "里程优惠券（优惠额度：5公里）"), rows(coupons));
        // Position 1, the 5 yuan voucher, takes 5.00 off, so 25.70 becomes 20.70.
        coupons.performItemClick(null, 1, 0);
        await(() -> text(end, R.id.tv_money).equals("20.70"));
        assertEquals("代金券（优惠额度：5元）", text(end, R.id.btn_select_area));
        // Position 2, the 5 km mileage coupon, covers all 1001 m, so only the 1.20 distance part
        // goes and 25.70 becomes 24.50.
        coupons.performItemClick(null, 2, 0);
        await(() -> text(end, R.id.tv_money).equals("24.50"));
    }

    // job 2, the other charge types: a special car's minutes past its free time; a day plan's free and exceeding distance
    @Test
    public void billOfASpecialCarAndOfADayPlan() {
        // Car 301 with charge type 5 ran for 40 minutes. The bill is 5.00 for time plus the 5.00
        // maintenance fee, with no distance charge, giving 10.00.
        order("301", "5", "4", 2400);
        EndTripActivity special = bill();
        await(() -> text(special, R.id.tv_money).equals("10.00"));
        assertEquals("特定车辆收费", text(special, R.id.tv_ccharge_type));
        assertEquals("40分钟0秒 5.00元 0.00元", text(special, R.id.tv_time) + " " + text(special, R.id.tv_time_money) + " "
                + text(special, R.id.tv_use_money));

        // Car 301 is released before the next order takes car 101. The day rule's free distance is
        // cut to 0.5 km so that the 1001 m trip exceeds it.
        car("301").remove("user");
        Server.state().getAsJsonArray("carTypes").get(0).getAsJsonObject().getAsJsonObject("billingRule").getAsJsonArray("rule").get(1)
                .getAsJsonObject().getAsJsonObject("day_rule").addProperty("day_limit_km", "0.5");
        order("101", "2", "4", 1800);
        EndTripActivity plan = bill();
        // 1001 m driven less 500 m free leaves 501 m over, billed as 0.60, which is also the whole
        // total shown.
        await(() -> text(plan, R.id.tv_money).equals("0.60"));
        assertEquals("日收费", text(plan, R.id.tv_ccharge_type));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.fl_2).getVisibility());
        assertEquals(View.GONE, plan.findViewById(R.id.fl_1).getVisibility());
        assertEquals("500米 1001米 501米 0.60元", text(plan, R.id.tv_free) + " " + text(plan, R.id.tv_use2) + " "
                + text(plan, R.id.tv_exceeding) + " " + text(plan, R.id.tv_money2));
        assertTrue(text(plan, R.id.tv_time2).matches(PERIOD));
        // a plan's bill offers no coupons: the button opens nothing
        click(plan, R.id.btn_select_area);
        // No popup was shown earlier in this test, so a null latest popup means the click opened
        // none.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    // job 3: paying by balance; a balance too small is refused with the server's message
    @Test
    public void billPaidByBalanceGoesOnToLockTheCar() {
        order("101", "1", "4", 1800);
        // A 10.00 balance is below the 25.70 bill, so the server refuses and the order stays at
        // status 4.
        Server.user(PHONE).addProperty("money", "10.00");
        EndTripActivity end = bill();
        await(() -> text(end, R.id.tv_money).equals("25.70"));
        click(end, R.id.btn_pay);
        await(() -> "余额不足，请先充值".equals(toast()));
        assertNull(shadowOf(end).getNextStartedActivity());
        assertEquals("4", status());

        Server.user(PHONE).addProperty("money", "200.00");
        click(end, R.id.btn_pay);
        await(() -> shadowOf(end).peekNextStartedActivity() != null);
        assertEquals("支付成功", toast());
        assertEquals("101", follow(end, HuangActivity.class).getIntent().getStringExtra("carId"));
        assertEquals("5", status());
        // 200.00 less 25.70 leaves 174.30, and the order has moved to status 5.
        assertEquals("174.30", Server.user(PHONE).get("money").getAsString());

        // the bill reached again before locking: paying goes on to the lock screen without a second charge
        EndTripActivity again = bill();
        await(() -> text(again, R.id.tv_money).equals("25.70"));
        click(again, R.id.btn_pay);
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        follow(again, HuangActivity.class);
        assertEquals("174.30", Server.user(PHONE).get("money").getAsString());
    }

    // job 3: WeChat (result by the broadcast) and Alipay ("9000" goes on, anything else fails)
    @Test
    public void billPaidByWeChatOrAlipay() throws Exception {
        order("101", "1", "4", 1800);
        EndTripActivity end = bill();
        await(() -> text(end, R.id.tv_money).equals("25.70"));
        // Alipay answers unpaid by default, so paying fails with a toast and no screen is started.
        click(end, R.id.ib_alipay);
        click(end, R.id.btn_pay);
        await(() -> "支付失败".equals(toast()));
        assertNull(shadowOf(end).getNextStartedActivity());

        click(end, R.id.ib_wx);
        click(end, R.id.btn_pay);
        // WeChat first records a trade on the server, and the screen stays open until the WeChat
        // answer arrives.
        await(() -> lastTrade().get("channel").getAsString().equals("WeChat"));
        assertEquals("order 25.70", lastTrade().get("type").getAsString() + " " + lastTrade().get("amount").getAsString());
        assertFalse(end.isFinishing());
        // The paid answer is sent and the main looper run, so the screen handles it and opens the
        // lock screen.
        weChatAnswersPaid();
        idle();
        assertEquals("101", follow(end, HuangActivity.class).getIntent().getStringExtra("carId"));

        PayTask.setAnswerPaid(true);
        EndTripActivity again = bill();
        await(() -> text(again, R.id.tv_money).equals("25.70"));
        click(again, R.id.ib_alipay);
        click(again, R.id.btn_pay);
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("支付成功", toast());
        follow(again, HuangActivity.class);
        // The server's paid notice for the last trade is delivered by hand before the order status
        // is checked.
        Server.notifyPaid(Server.lastTrade());
        assertEquals("5", status());
    }

    // job 3: paid while the bill's request had failed: the car is asked for again and locking goes on
    @Test
    public void billPaidBeforeItsCarWasKnownGoesOnToLockTheCar() {
        loggedIn();
        // The bill opens while the user has no order, so its request fails. The order is added
        // only after everything has settled.
        EndTripActivity end = bill();
        settle();
        order("101", "1", "4", 1800);
        click(end, R.id.ib_wx);
        click(end, R.id.btn_pay);
        // Waits until the WeChat trade reaches the server before answering it as paid.
        await(() -> Server.lastTrade() != null);
        weChatAnswersPaid();
        await(() -> shadowOf(end).peekNextStartedActivity() != null);
        assertEquals("101", follow(end, HuangActivity.class).getIntent().getStringExtra("carId"));
    }

    /** The platform geocoder's answer for any point. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.CHINA);
            a.setCountryName("中国");
            a.setAdminArea("湖北省");
            a.setLocality("武汉市");
            a.setSubLocality("武昌区");
            a.setThoroughfare("中南路");
            a.setSubThoroughfare("9号");
            return Collections.singletonList(a);
        }
    }

    // job 4: the current address, the parking space number (empty: its hint), the car is free again
    @Test
    @Config(shadows = StreetGeocoder.class)
    public void lockAndReturnSendsTheSpaceNumberAndFreesTheCar() {
        // Fine location permission and a fix at the route's end point let the screen look up its
        // address through the geocoder shadow above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(30.5108, 114.3052);
        order("101", "1", "5", 1800);
        Intent intent = new Intent();
        intent.putExtra("carId", "101");
        HuangActivity huang = start(HuangActivity.class, intent);
        // The expected text is the geocoder's parts joined in order: country, province, city,
        // district, street and number.
        await(() -> text(huang, R.id.tv_address).equals("中国湖北省武汉市武昌区中南路9号"));
        assertEquals("锁门还车", text(huang, R.id.tv_title));

        // An empty space number is refused with the hint toast, and the order stays at status 5.
        click(huang, R.id.btn_confirm);
        assertEquals("请输入停车位编号，无停车位编号可输入“000000”", toast());
        assertEquals("5", status());

        ((EditText) huang.findViewById(R.id.et_number)).setText("000000");
        // The number the hint suggests is accepted. The screen finishes, the order is cleared, the
        // car is freed and given the new address, and the last trip records the number.
        click(huang, R.id.btn_confirm);
        await(huang::isFinishing);
        assertNull(Server.user(PHONE).get("order"));
        assertFalse(car("101").has("user"));
        assertEquals("中国湖北省武汉市武昌区中南路9号", car("101").get("address").getAsString());
        JsonArray trips = Server.user(PHONE).getAsJsonArray("trips");
        assertEquals("000000", trips.get(trips.size() - 1).getAsJsonObject().get("lockNo").getAsString());
    }

    // job 4: leaving the lock screen by back stops its location updates
    @Test
    public void lockScreenLeftByBackStopsLocating() {
        // The screen is built directly with only a car id. Its location listener is replaced by a
        // counter, so any fix arriving after it closes would show up.
        ActivityController<HuangActivity> c = Robolectric.buildActivity(HuangActivity.class,
                new Intent().setClassName("com.welteza.tezhicar", HuangActivity.class.getName()).putExtra("carId", "101")).setup();
        int[] fixes = {0};
        c.get().getMLocationClient().setLocationListener(l -> fixes[0]++);
        click(c.get(), R.id.ib_back);
        c.pause().stop().destroy();
        // Five seconds on the main looper give any remaining location update time to arrive, and
        // the counter must stay at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, fixes[0]);
    }

    /** Picks up a booked plan car as MainActivity does; answers the intent it opens PayActivity with. */
    private static Intent planPickedUp() {
        // A booked order at status 1, with no trip, on car 101 with charge type 2.
        order("101", "2", "1", 0);
        // The server's take-car reply, obtained through reply, becomes the "json" extra that
        // PayActivity reads its terms from.
        return new Intent().putExtra("json", reply(cb -> HttpRequestManager.takeCar("101", "2", "30.5018", "114.3052", "5", cb)));
    }

    // job 5: the plan's terms from the "json" extra, a payment method must be chosen, paying by balance
    @Test
    public void prepaidPlanShowsItsTermsAndPaysByBalance() {
        PayActivity pay = start(PayActivity.class, planPickedUp());
        assertEquals("日收费", text(pay, R.id.tv_title));
        assertEquals("日收费", text(pay, R.id.tv_type));
        // The plan costs 119.00 plus the 5.00 maintenance fee, 124.00 in all.
        assertEquals("119.00元 5.00元 124.00", text(pay, R.id.tv_money1) + " " + text(pay, R.id.tv_maintenancefee) + " " + text(pay, R.id.tv_money));
        assertEquals("计费规则说明：\n免费里程：200公里\n超出每公里金额：1.20元\n", text(pay, R.id.tv_charging_mode));
        assertTrue(text(pay, R.id.tv_time).matches(PERIOD));
        assertEquals("代金券", text(pay, R.id.btn_select_area));
        await(() -> text(pay, R.id.tv_balance).equals("余额支付(余额200.00元)"));

        // No payment method has been chosen yet, so paying is refused with a toast.
        click(pay, R.id.btn_pay);
        assertEquals("请选择支付方式", toast());

        click(pay, R.id.ib_balance);
        click(pay, R.id.btn_pay);
        // Paying by balance finishes the screen, moves the order to status 3 and takes 119.00 from
        // the 200.00 balance, leaving 81.00.
        await(pay::isFinishing);
        assertEquals("3", status());
        assertEquals("81.00", Server.user(PHONE).get("money").getAsString());
    }

    // job 5: opened without the plan's data, paying is refused
    @Test
    public void prepaidPlanWithoutItsDataRefusesToPay() {
        loggedIn();
        // Started without the "json" extra, so the screen has no plan to pay for.
        PayActivity pay = start(PayActivity.class);
        click(pay, R.id.ib_wx);
        click(pay, R.id.btn_pay);
        assertEquals("支付失败", toast());
        assertFalse(pay.isFinishing());
    }

    // job 5: another coupon chosen, then Alipay (unpaid) and WeChat (paid, the broadcast closes the screen)
    @Test
    public void prepaidPlanPaidByAlipayOrWeChatWithAChosenCoupon() throws Exception {
        PayActivity pay = start(PayActivity.class, planPickedUp());
        click(pay, R.id.btn_select_area);
        ListView coupons = popupList();
        // Unlike the bill's list, the plan's list has no no-coupon row, so position 1 is the
        // mileage coupon.
        assertEquals(Arrays.asList("代金券（优惠额度：5元）", "里程优惠券（优惠额度：5公里）"), rows(coupons));
        coupons.performItemClick(null, 1, 0);
        assertEquals("里程优惠券", text(pay, R.id.btn_select_area));

        click(pay, R.id.ib_alipay);
        click(pay, R.id.btn_pay);
        await(() -> "支付失败".equals(toast()));
        // The trade carries the full 124.00 and the chosen coupon's id, while Alipay still answers
        // unpaid.
        assertEquals("rule 124.00 c4", lastTrade().get("type").getAsString() + " " + lastTrade().get("amount").getAsString() + " "
                + lastTrade().get("coupon").getAsString());

        click(pay, R.id.ib_wx);
        click(pay, R.id.btn_pay);
        await(() -> lastTrade().get("channel").getAsString().equals("WeChat"));
        // The server-side paid notice moves the order to status 3, but the screen stays open until
        // the WeChat answer is handled.
        Server.notifyPaid(Server.lastTrade());
        assertEquals("3", status());
        assertFalse(pay.isFinishing());
        weChatAnswersPaid();
        idle();
        assertTrue(pay.isFinishing());
    }
}
