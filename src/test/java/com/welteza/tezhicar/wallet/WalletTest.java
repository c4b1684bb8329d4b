/*
 * Drives the wallet, recharge, deposit, transaction and coupon screens under Robolectric against
 * Server's per-user data and trade records. Payments go through the PayTask stub, whose paid
 * answer is a static flag. The @After method resets that flag so every test starts with an unpaid
 * answer. Trades the app creates are read back through Server.lastTrade, and Server.notifyPaid
 * then applies a trade to the user's money or deposit, which the tests check on the server side.
 * The rows and texts helpers collect laid-out list rows and their texts in order, for exact list
 * comparisons.
 */
package com.welteza.tezhicar.wallet;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.CouponActivity;
import com.welteza.tezhicar.activity.DepositRechargeActivity;
import com.welteza.tezhicar.activity.DepositRefundActivity;
import com.welteza.tezhicar.activity.MyWalletActivity;
import com.welteza.tezhicar.activity.RechargeActivity;
import com.welteza.tezhicar.activity.TransactionDetailsActivity;
import com.welteza.tezhicar.adapter.CouponAdapter;
import com.welteza.tezhicar.bean.Coupon;
import com.welteza.tezhicar.util.SharePreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTest {

    /**
     * Runs after every test, so a paid answer set by one test never reaches the next; the flag is
     * static and shared.
     */
    @After
    public void unpaid() {
        PayTask.setAnswerPaid(false);
    }

    @Test
    public void walletShowsMoneyAndDepositOpensItsScreensAndAsksToRefund() {
        // The refund screen's tip reads this setting, so with "7" the tip names 7 working days.
        SharePreferenceManager.INSTANCE.setReturndeposittime("7"); // as the splash screen stores the settings
        MyWalletActivity wallet = fromDrawer(R.id.fl_my_wallet, MyWalletActivity.class);
        // Money is shown with two decimals and the deposit with one: 200.00 against 500.0.
        await(() -> text(wallet, R.id.tv_money).equals("200.00元"));
        assertEquals("500.0元", text(wallet, R.id.tv_deposit));
        click(wallet, R.id.ib_skip);
        follow(wallet, TransactionDetailsActivity.class);
        click(wallet, R.id.btn_recharge);
        follow(wallet, RechargeActivity.class);

        // a refund refused while a car is in use: the server's reason, nothing opened
        Server.user(PHONE).add("order", obj("status", "2"));
        // Drains every queued intent, including those from the two follows above, so the null
        // check below sees only what the refused refund might start.
        while (shadowOf(wallet).getNextStartedActivity() != null) {
            // what the main screen started meanwhile
        }
        touch(wallet.findViewById(R.id.fl_deposit));
        // The deposit tap first asks for confirmation in a dialog; ib_sure confirms it, and only
        // then does the refund go ahead.
        click(ShadowDialog.getLatestDialog(), R.id.ib_sure);
        await(() -> "您有未完成的订单，暂不能退押金".equals(toast()));
        assertNull(shadowOf(wallet).getNextStartedActivity());

        Server.user(PHONE).remove("order");
        touch(wallet.findViewById(R.id.fl_deposit));
        click(ShadowDialog.getLatestDialog(), R.id.ib_sure);
        // With the order removed the refund goes through. The server's isDeposit becomes "2", the
        // state the wallet later shows as refunding.
        await(() -> shadowOf(wallet).peekNextStartedActivity() != null);
        DepositRefundActivity refund = follow(wallet, DepositRefundActivity.class);
        assertEquals("￥500.0", text(refund, R.id.tv_money));
        assertEquals("由于银行原因可能会在7个工作日到账", text(refund, R.id.tv_tips));
        assertEquals("2", Server.user(PHONE).get("isDeposit").getAsString());

        // A new wallet reads the changed isDeposit. In that state the deposit tap opens the refund
        // screen straight away, with no dialog step, and passes the amount as the float extra 500.
        MyWalletActivity later = start(MyWalletActivity.class);
        await(() -> text(later, R.id.tv_deposit).equals("退款中"));
        touch(later.findViewById(R.id.fl_deposit));
        assertEquals(500f, follow(later, DepositRefundActivity.class).getIntent().getFloatExtra("deposit", 0), 0);
    }

    /**
     * Walks the recharge form's refusals (no amount, then no payment method) and picks the second
     * offer. It then pays by WeChat, which gets no answer, and by Alipay, which the stub answers
     * as paid.
     */
    @Test
    public void rechargeTakesAnOfferAndPaysByWeChatOrAlipay() throws Exception {
        loggedIn();
        RechargeActivity recharge = start(RechargeActivity.class);
        GridView offers = recharge.findViewById(R.id.gv_malfunctiontype);
        await(() -> offers.getAdapter().getCount() == 3);
        assertEquals("200.00元", text(recharge, R.id.tv_money));
        // getView(1, null, offers) builds the second offer's row fresh; its first text is the
        // offer label.
        assertEquals("充200元送30元", texts(offers.getAdapter().getView(1, null, offers)).get(0));

        click(recharge, R.id.btn_recharge);
        assertEquals("请填写充值金额", toast());
        // Clicking the offer at position 1 fills the amount field with its charge, 200, without
        // the bonus.
        offers.performItemClick(null, 1, 0);
        assertEquals("200", text(recharge, R.id.et_money));
        click(recharge, R.id.btn_recharge);
        assertEquals("请选择支付方式", toast());

        click(recharge, R.id.ib_wx);
        click(recharge, R.id.btn_recharge);
        // The WeChat trade records the offer as an exchange with a 30.00 bonus. The screen stays
        // open because no payment answer arrived.
        await(() -> Server.lastTrade() != null);
        JsonObject trade = lastTrade();
        assertEquals("WeChat", trade.get("channel").getAsString());
        assertEquals("exchange", trade.get("type").getAsString());
        assertEquals("30.00", trade.get("bonus").getAsString());
        assertFalse(recharge.isFinishing());

        PayTask.setAnswerPaid(true);
        click(recharge, R.id.ib_alipay);
        click(recharge, R.id.btn_recharge);
        await(recharge::isFinishing);
        assertEquals("支付成功", toast());
        assertEquals("Alipay", lastTrade().get("channel").getAsString());
        Server.notifyPaid(Server.lastTrade());
        // notifyPaid credits both the charge and the bonus to the balance: 200.00 + 200 + 30 =
        // 430.00. The earlier WeChat trade was never notified, so it adds nothing.
        assertEquals("430.00", Server.user(PHONE).get("money").getAsString());
    }

    /**
     * Starts with no deposit on the server. The wallet therefore shows 0.0元, and the deposit tap
     * opens the deposit payment screen instead of the refund flow.
     */
    @Test
    public void depositWithNonePaidIsPaidFromTheWalletByAlipayOrWeChat() throws Exception {
        loggedIn();
        Server.user(PHONE).addProperty("isDeposit", "0");
        Server.user(PHONE).addProperty("deposit", "0.00");
        MyWalletActivity wallet = start(MyWalletActivity.class);
        await(() -> text(wallet, R.id.tv_deposit).equals("0.0元"));
        touch(wallet.findViewById(R.id.fl_deposit));
        DepositRechargeActivity deposit = follow(wallet, DepositRechargeActivity.class);
        await(() -> text(deposit, R.id.tv_money).equals("500.00元"));

        click(deposit, R.id.btn_recharge);
        assertEquals("请选择支付方式", toast());
        click(deposit, R.id.ib_alipay);
        click(deposit, R.id.btn_recharge);
        // The stub's default unpaid answer makes the Alipay payment fail, and the screen stays
        // open for another try.
        await(() -> "支付失败".equals(toast()));
        assertFalse(deposit.isFinishing());

        click(deposit, R.id.ib_wx);
        click(deposit, R.id.btn_recharge);
        // Waits for a WeChat trade specifically, since the Alipay attempt may already have left a
        // trade behind.
        await(() -> lastTrade().get("channel").getAsString().equals("WeChat"));
        assertEquals("deposit", lastTrade().get("type").getAsString());
        // An inherited helper delivers a paid WeChat answer, after which the screen is already
        // finishing; no await is needed.
        weChatAnswersPaid();
        assertTrue(deposit.isFinishing());
        // Only after notifyPaid does the server record the deposit: isDeposit "1" and deposit
        // 500.00.
        Server.notifyPaid(Server.lastTrade());
        assertEquals("1", Server.user(PHONE).get("isDeposit").getAsString());
        assertEquals("500.00", Server.user(PHONE).get("deposit").getAsString());
    }

    /**
     * With the server stopped the wallet never gets its data, and a deposit tap then starts no
     * screen.
     */
    @Test
    public void depositTappedAfterTheWalletFailedToLoadOpensNothing() {
        loggedIn();
        Server.stop();
        MyWalletActivity wallet = start(MyWalletActivity.class);
        settle();
        touch(wallet.findViewById(R.id.fl_deposit));
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    /**
     * Reads the request log rather than the trade, checking that the money parameter goes out as
     * the plain text 500.00.
     */
    @Test
    public void depositIsSentAsItsPlainAmount() {
        loggedIn();
        Server.user(PHONE).addProperty("isDeposit", "0");
        DepositRechargeActivity deposit = start(DepositRechargeActivity.class);
        await(() -> text(deposit, R.id.tv_money).equals("500.00元"));
        click(deposit, R.id.ib_wx);
        click(deposit, R.id.btn_recharge);
        await(() -> Server.lastTrade() != null);
        assertTrue(ShadowLog.getLogsForTag("RequestParams").stream().anyMatch(l -> l.msg.equals("money=500.00")));
    }

    /**
     * Expects three rows: a trip charge first, shown with a minus, and a top-up last, shown with a
     * plus. The two amounts are drawn in different text colors.
     */
    @Test
    public void transactionsTellIncomesFromExpenses() {
        loggedIn();
        TransactionDetailsActivity details = start(TransactionDetailsActivity.class);
        ListView list = details.findViewById(R.id.lv_record);
        await(() -> list.getAdapter().getCount() == 3);
        List<View> rows = rows(list);
        assertEquals(List.of("行程消费", "2025-03-05 18:40:00", "-23.40"), texts(rows.get(0)));
        assertEquals(List.of("充值", "2025-03-02 10:15:00", "+200.00"), texts(rows.get(2)));
        assertEquals(0xFF999999, ((TextView) rows.get(0).findViewById(R.id.tv_score)).getCurrentTextColor());
        assertEquals(0xFFFF3E3E, ((TextView) rows.get(2).findViewById(R.id.tv_score)).getCurrentTextColor());
    }

    /**
     * The tall h1000dp screen lets all four coupon rows lay out at once. rows() needs that, since
     * it requires one laid-out child for each adapter item.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void couponsShowEachTypeInItsLayoutAndMarkUsedAndExpired() {
        CouponActivity coupons = fromDrawer(R.id.fl_coupon, CouponActivity.class);
        ListView list = coupons.findViewById(R.id.lv_record);
        await(() -> list.getAdapter().getCount() == 4);
        List<View> rows = rows(list);
        // Each coupon type has its own layout. The first three rows read in the same order: value,
        // unit, title, rule, expiry.
        assertEquals(List.of("5", "元", "代金券", "行程结算时抵扣5元", "有效期至2099-12-31"), texts(rows.get(0)));
        assertEquals(List.of("9", "折", "折扣优惠券", "行程费用打9折", "有效期至2099-12-31"), texts(rows.get(1)));
        assertEquals(List.of("10", "分钟", "时间优惠券", "抵扣10分钟用车时长", "有效期至2020-01-31"), texts(rows.get(2)));
        assertEquals("里程优惠券", texts(rows.get(3)).get(2));
        ImageView[] marks = new ImageView[4];
        for (int i = 0; i < 4; i++) {
            marks[i] = rows.get(i).findViewById(R.id.iv_used);
        }
        // Marks by row: row 0 none, row 1 the used icon, row 2 the expired icon, row 3 none.
        assertEquals(View.GONE, marks[0].getVisibility());
        assertEquals(View.VISIBLE, marks[1].getVisibility());
        assertEquals(R.mipmap.icon_used, shadowOf(marks[1].getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, marks[2].getVisibility());
        assertEquals(R.mipmap.icon_expired, shadowOf(marks[2].getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, marks[3].getVisibility());
    }

    /**
     * Passes the row built for the status "3" coupon, which shows the expired mark, as convertView
     * for the status "2" coupon. The adapter must replace the recycled mark with the used icon.
     */
    @Test
    public void aRowThatShowedAnExpiredCouponShowsAUsedOneAsUsed() {
        CouponAdapter adapter = new CouponAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new Coupon.Builder().couponsType("代金券").status("3").build(), new Coupon.Builder().couponsType("代金券").status("2").build()));
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(R.mipmap.icon_used, shadowOf(((ImageView) row.findViewById(R.id.iv_used)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds a one-property JsonObject; here it is the order record that blocks a refund.
     */
    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    /** The rows the list shows once laid out. */
    private static List<View> rows(ListView list) {
        // Idles the main looper for 100 ms so the list lays out its children before they are read.
        // The size check fails if any row is off screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        assertEquals(list.getAdapter().getCount(), rows.size());
        return rows;
    }

    /** The texts of a row's text views, in layout order. */
    private static List<String> texts(View v) {
        // Walks the view tree depth first, so texts come out in child order; views that are
        // neither text nor groups add nothing.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
