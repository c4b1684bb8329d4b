/*
 * Tests MainActivity with the app's requests answered by Server. It covers cars of the chosen type
 * around a location fix, clusters, walking routes, the car list and fee rules, booking through
 * DingActivity, picking up, commands to the car in use, giving the car back, the guide and
 * promotion pop-ups, the forced update and the drawer. Each test sets the server record first,
 * then opens the screen through main(), which keeps the controller in the main field so closeMain
 * can take it down afterwards. back() makes the screen reload after the record changes. call, book
 * and inUse change the server state directly, without going through any screen.
 */
package com.welteza.tezhicar.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.google.gson.JsonObject;
import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.*;
import com.welteza.tezhicar.app.MyApp;
import com.welteza.tezhicar.bean.Car;
import com.welteza.tezhicar.cluster.Cluster;
import com.welteza.tezhicar.okhttp.HttpRequestManager;
import com.welteza.tezhicar.okhttp.ResultCallback;
import com.welteza.tezhicar.util.SharePreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main map screen: cars on the map, the car list, booking, the car in use, pop-ups and the drawer (issue 8, issue 9 job 1). */
public class MainScreenTest extends AppTest {
    /**
     * The location fix the tests set. The first tab's seeded cars lie close enough to it to be
     * found, while the point used at the start of carListShowsNearbyCarsAndTheirFeeRules finds
     * none.
     */
    private static final double LAT = 30.5000, LNG = 114.3000;
    /**
     * The controller of the screen main() opened, kept so closeMain can pause, stop and destroy
     * it. givingBackTheCarOpensTheEndOfTrip destroys one screen and opens another within a single
     * test.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeMain() {
        // Null when a test never called main(), as in useCarWithNoPlanLoadedStaysOnTheScreen.
        if (main != null) {
            // Drives the rest of the lifecycle in order, so the next test starts without this
            // screen still running.
            main.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    /** Opens the main screen logged in, with the settings SplashActivity stores, once the user's info is in. */
    private MainActivity main() {
        loggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The booking test's maintenance fee text, "￥5元", comes from the first of these values.
        JsonObject config = Server.state().getAsJsonObject("config");
        SharePreferenceManager.INSTANCE.setMaintenancefee(config.get("maintenancefee").getAsString());
        SharePreferenceManager.INSTANCE.setCancelReservenum(config.get("cancelreservenum").getAsString());
        Intent intent = new Intent().setClassName("com.welteza.tezhicar", MainActivity.class.getName());
        // setup() drives create, start and resume and makes the window visible, so the map and
        // dialogs can be used at once.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = main.get();
        // Any value other than "-1" shows that the guide flag from the user info has been read.
        await(() -> !a.getIsguide().equals("-1"));
        settle(); // a late reply (e.g. reserveCar's, which clears the route) would undo the test's next steps
        return a;
    }

    /** Leaves the main screen and comes back to it, as after another screen closes. */
    private void back() {
        // Only pause and resume are driven, not stop and start. Tests that change the server
        // record use this to make the screen read it again.
        main.pause().resume();
        idle();
    }

    /** Picks a car type tab; the tab bar drops a pick within 50 ms of the last tap it took (CommonUtils.isFastClick). */
    private static void pickTab(MainActivity a, int i) {
        long t = System.currentTimeMillis();
        // The wait is measured from this call, so it also exceeds 50 ms since any earlier tap,
        // with 10 ms to spare.
        await(() -> System.currentTimeMillis() - t > 60);
        ((TabLayout) a.findViewById(R.id.tablayout)).getTabAt(i).select();
        idle();
    }

    private static AMap map(MainActivity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    private static List<Marker> clusters(MainActivity a) {
        List<Marker> out = new ArrayList<>();
        // Only markers carrying a Cluster count, so the parking marker, whose object is the string
        // "marker_parking", is left out.
        for (Marker m : map(a).getMapScreenMarkers()) {
            if (m.getObject() instanceof Cluster) {
                out.add(m);
            }
        }
        return out;
    }

    private static List<String> ids(List<Car> cars) {
        List<String> out = new ArrayList<>();
        for (Car c : cars) {
            out.add(c.getId());
        }
        return out;
    }

    /** Taps the map where the marker is drawn. */
    private static void tap(MainActivity a, Marker marker) {
        MapView v = a.findViewById(R.id.mapView);
        // The marker's position is projected to screen pixels, and a down and then an up at that
        // point make up the tap.
        Point p = v.getMap().getProjection().toScreenLocation(marker.getPosition());
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** The latest dialog on screen that holds the view. */
    private static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog back, skipping any no longer showing. A null
        // result means no dialog holds the view, which tests use to assert that a pop-up is gone.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Row i of a list, made by its adapter as the list would. */
    private static View row(Dialog d, int listId, int i) {
        ListView list = d.findViewById(listId);
        // A null convertView makes the adapter build a fresh row, which is not attached to the
        // list.
        return list.getAdapter().getView(i, null, list);
    }

    private static int rows(Dialog d, int listId) {
        return ((ListView) d.findViewById(listId)).getAdapter().getCount();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Sends a request straight to the server as the logged-in user and waits for the reply. */
    private static JSONObject call(Consumer<ResultCallback> request) throws Exception {
        loggedIn();
        // The reply text is parsed with org.json so that callers can read its status.
        return new JSONObject(reply(request));
    }

    private static void book(String carId, String plan) throws Exception {
        // plan is passed through as the charge type: "1" in most tests, and "2" for the day plan,
        // whose order later shows chargeType "2". A status of 1 is what these tests take as
        // success.
        assertEquals(1, call(cb -> HttpRequestManager.useCar(carId, plan, "0", cb)).getInt("status"));
    }

    private static void inUse(String carId) throws Exception {
        book(carId, "1");
        // takeCar after the booking moves the order into the in-use state, which the main screen
        // then shows as fl_usecar.
        assertEquals(1, call(cb -> HttpRequestManager.takeCar(carId, "1", "", "", "0", cb)).getInt("status"));
    }

    private static JsonObject order() {
        // Null when the user has no order, as after a cancelled booking.
        return Server.user(PHONE).getAsJsonObject("order");
    }

    // ---- job 1: cars on the map ----

    @Test
    public void carsOfTheChosenTypeNearTheFixShowOnTheMap() {
        MainActivity a = main();
        TabLayout tabs = a.findViewById(R.id.tablayout);
        await(() -> tabs.getTabCount() == 3);
        assertEquals(Arrays.asList("经济型", "舒适型", "特惠车"),
                Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        click(a, R.id.ib_refresh);
        assertTrue("no fix, no cars", clusters(a).isEmpty());

        // With the fix set, the location button loads the first tab's cars around it: three cars
        // and three clusters at the starting zoom.
        fix(LAT, LNG);
        click(a, R.id.ib_location);
        await(() -> clusters(a).size() == 3);
        assertEquals(Arrays.asList("101", "102", "103"), ids(a.getCarList()));

        Marker first = clusters(a).get(0);
        // Each cluster holds one car at this zoom, so its list has one row.
        tap(a, first);
        Dialog list = dialogWith(R.id.lv_carlist);
        assertEquals(1, rows(list, R.id.lv_carlist));
        assertEquals("鄂A·D1011(5座)", text(row(list, R.id.lv_carlist, 0), R.id.tv_number));
        await(() -> map(a).getPolylines().size() == 1);
        List<LatLng> route = map(a).getPolylines().get(0).getPoints();
        // The walking route starts at the fix and ends at the tapped car's latitude.
        assertEquals(LAT, route.get(0).latitude, 1e-9);
        assertEquals(30.5018, route.get(route.size() - 1).latitude, 1e-9);

        list.dismiss();
        // The second tab replaces the car list with its own two cars and their two clusters.
        pickTab(a, 1);
        await(() -> ids(a.getCarList()).equals(Arrays.asList("201", "202")));
        assertEquals(2, clusters(a).size());
    }

    @Test
    public void nearCarsGroupIntoOneClusterWhenZoomedOut() {
        // the fix comes after the start: a fix at both location starts (onCreate, onResume) and the tab pick
        // between them send two loads for the tab whose replies both add their cars
        MainActivity a = main();
        fix(LAT, LNG);
        click(a, R.id.ib_location);
        await(() -> clusters(a).size() == 3);
        // At zoom 9 the three cars fall into one cluster, and the refresh redraws the markers
        // grouped.
        map(a).moveCamera(CameraUpdateFactory.zoomTo(9));
        click(a, R.id.ib_refresh);
        await(() -> clusters(a).size() == 1 && ((Cluster) clusters(a).get(0).getObject()).getClusterItems().size() == 3);
        tap(a, clusters(a).get(0));
        // Tapping the grouped cluster lists all three of its cars.
        assertEquals(Arrays.asList("101", "102", "103"), ids(a.getSingleCarList()));
        assertEquals(3, rows(dialogWith(R.id.lv_carlist), R.id.lv_carlist));
        await(() -> map(a).getPolylines().size() == 1);
        List<LatLng> route = map(a).getPolylines().get(0).getPoints();
        // The route runs to one of the cluster's cars, and its end longitude is checked.
        assertEquals(114.3052, route.get(route.size() - 1).longitude, 1e-9);
    }

    @Test
    public void aSecondRouteReplacesTheOneDrawn() {
        fix(LAT, LNG);
        MainActivity a = main();
        a.routeSearch("30.5018", "114.3", "" + LAT, "" + LNG);
        await(() -> map(a).getPolylines().size() == 1);
        // Two searches are made from the fix to different points. After the second, only one
        // polyline is left, and its point at index 1 has the second search's latitude, 30.504.
        a.routeSearch("30.504", "114.303", "" + LAT, "" + LNG);
        settle();
        assertEquals(1, map(a).getPolylines().size());
        assertEquals(30.504, map(a).getPolylines().get(0).getPoints().get(1).latitude, 1e-9);
    }

    @Test
    public void aSecondWalkingRouteReplacesTheOneDrawn() {
        MainActivity a = main();
        WalkPath path = new WalkPath(new ArrayList<>());
        // The results are fed straight to the callback with a path of no steps, so the check at
        // index 1 finds the second result's end point.
        a.onWalkRouteSearched(new WalkRouteResult(Arrays.asList(path), new LatLonPoint(LAT, LNG), new LatLonPoint(30.5018, 114.3)), 1000);
        a.onWalkRouteSearched(new WalkRouteResult(Arrays.asList(path), new LatLonPoint(LAT, LNG), new LatLonPoint(30.504, 114.303)), 1000);
        assertEquals(1, map(a).getPolylines().size());
        assertEquals(30.504, map(a).getPolylines().get(0).getPoints().get(1).latitude, 1e-9);
    }

    // ---- job 2: car list and fee rules ----

    @Test
    public void carListShowsNearbyCarsAndTheirFeeRules() {
        // A fix far from every seeded car, so the use-car button finds nothing nearby.
        fix(22.0, 100.0);
        MainActivity a = main();
        click(a, R.id.btn_usecar);
        assertEquals("附近暂无可用车辆", toast());

        fix(LAT, LNG);
        click(a, R.id.ib_location);
        await(() -> a.getCarList().size() == 3);
        click(a, R.id.btn_usecar);
        Dialog list = dialogWith(R.id.lv_carlist);
        assertEquals(3, rows(list, R.id.lv_carlist));
        // The first row's fee button opens the car's fee rules in another dialog.
        row(list, R.id.lv_carlist, 0).findViewById(R.id.btn_fee).performClick();
        idle();
        Dialog fee = dialogWith(R.id.lvFee);
        assertEquals("纯电动轿车", text(fee, R.id.tvFeeDialog));
        assertEquals(View.GONE, fee.findViewById(R.id.ll_special_car).getVisibility());
        // Row 0 holds the weekday rules and row 1 the weekend rules; the weekend row hides its
        // week plan.
        View weekday = row(fee, R.id.lvFee, 0), weekend = row(fee, R.id.lvFee, 1);
        assertEquals("周一至周五", text(weekday, R.id.tv_time_type));
        assertEquals(2, ((ListView) weekday.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("每天99元，每天限制200公里", text(weekday, R.id.tv_day_rule_tips1));
        assertEquals("每周599元，每天限制200公里", text(weekday, R.id.tv_week_rule_tips1));
        assertEquals("每月1999元，每天限制150公里", text(weekday, R.id.tv_month_rule_tips1));
        assertEquals("周六至周日", text(weekend, R.id.tv_time_type));
        assertEquals(View.GONE, weekend.findViewById(R.id.ll_week_rule).getVisibility());
        click(fee, R.id.btnDisMiss);
        assertFalse(fee.isShowing());
        list.dismiss();

        // The third tab's only car, 301, shows the extra special-car section with its free-driving
        // terms.
        pickTab(a, 2);
        await(() -> ids(a.getCarList()).equals(Arrays.asList("301")));
        click(a, R.id.btn_usecar);
        row(dialogWith(R.id.lv_carlist), R.id.lv_carlist, 0).findViewById(R.id.btn_fee).performClick();
        idle();
        Dialog special = dialogWith(R.id.lvFee);
        assertEquals(View.VISIBLE, special.findViewById(R.id.ll_special_car).getVisibility());
        assertEquals("会员免费驾驶频率： 7天1次\n免费时长： 30分钟\n超过免费时长： 0.50元1分钟",
                text(special, R.id.tv_special_content));
    }

    @Test
    public void usingACarAsksForTheDepositThenTheIdentityCheck() {
        // Without a deposit, the use-car button opens the deposit screen first.
        Server.user(PHONE).addProperty("isDeposit", "0");
        fix(LAT, LNG);
        MainActivity a = main();
        click(a, R.id.btn_usecar);
        assertEquals(DepositRechargeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Server.user(PHONE).addProperty("isDeposit", "1");
        Server.user(PHONE).addProperty("isapprove", "0");
        Server.user(PHONE).addProperty("isAttestation", "1");
        back();
        // After back(), the screen has read the new approval state and reloaded its clusters.
        await(() -> a.getIsapprove().equals("0") && clusters(a).size() == 3);
        click(a, R.id.btn_usecar);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DriverAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("张三", next.getStringExtra("name"));
        // In this state, tapping a cluster opens the identity check instead of the car list.
        tap(a, clusters(a).get(0));
        assertEquals(IdAuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Server.user(PHONE).addProperty("isAttestation", "0");
        back();
        await(() -> a.isAttestation().equals("0"));
        click(a, R.id.btn_usecar);
        // With isAttestation at "0" the review is pending, so only a toast is shown.
        assertEquals("身份信息审核中", toast());
    }

    // ---- job 3: book a car ----

    @Test
    public void bookingACarThenPickingItUpStartsTheTrip() throws Exception {
        fix(LAT, LNG);
        MainActivity a = main();
        await(() -> a.getCarList().size() == 3);
        click(a, R.id.btn_usecar);
        // The first row's book button opens DingActivity for that car.
        row(dialogWith(R.id.lv_carlist), R.id.lv_carlist, 0).findViewById(R.id.btn_ding).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        DingActivity ding = follow(a, DingActivity.class);
        // The booking screen's plans arrive later, so the list is awaited before its views are
        // read.
        await(() -> ding.getRecomList().size() > 0);
        assertEquals("鄂A·D1011(5座)", text(ding, R.id.tv_carnum));
        GridView plans = ding.findViewById(R.id.gv_malfunctiontype);
        // The last plan in the grid is the combined distance-and-time plan.
        int last = plans.getAdapter().getCount() - 1;
        assertEquals("公里 + 时间", text(plans.getAdapter().getView(last, null, plans), R.id.cb_irregularitie));
        assertTrue(ding.findViewById(R.id.listview).getVisibility() == View.VISIBLE);
        assertEquals("￥5元", text(ding, R.id.tv_maintenancefee));
        ((CheckBox) ding.findViewById(R.id.cb_maintenance)).setChecked(true);
        // With the maintenance box ticked, the order carries the 5.00 fee checked below.
        click(ding, R.id.btn_usecar);
        await(ding::isFinishing);
        assertTrue(toast().startsWith("预约成功"));
        assertEquals("1", order().get("chargeType").getAsString());
        assertEquals("5.00", order().get("maintenancefee").getAsString());

        back();
        await(() -> dialogWith(R.id.ib_pick_car) != null);
        Dialog booked = dialogWith(R.id.ib_pick_car);
        // Any remaining pick-up time from 14:00 to 15:59 is accepted, so the check holds however
        // long the earlier steps took.
        assertTrue(text(booked, R.id.tv_time).matches("1[45]:\\d\\d"));
        click(booked, R.id.ib_find_car2);
        await(() -> "闪灯成功".equals(toast()));

        // Today's cancel count, keyed by the date in yyyy-MM-dd form, is set to 3, the daily limit
        // the dialog states, so the cancel is refused and the booking stays.
        Server.user(PHONE).add("cancels", new JsonObject());
        Server.user(PHONE).getAsJsonObject("cancels").addProperty(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 3);
        click(booked, R.id.ib_cancel_reservation);
        Dialog cancel = dialogWith(R.id.tv_cancel_count);
        assertEquals("每天最多可取消预约用车次数3次", text(cancel, R.id.tv_cancel_count));
        click(cancel, R.id.btn_dialog_confirm);
        await(() -> "今日取消预约次数已用完".equals(toast()));
        assertTrue(booked.isShowing());
        click(cancel, R.id.btnDisMiss);

        click(booked, R.id.ib_pick_car);
        // Confirming the pick-up turns the booking into the trip: the booked dialog closes, the
        // in-use panel shows and the order status becomes "2".
        click(dialogWith(R.id.btn_dialog_confirm), R.id.btn_dialog_confirm);
        await(() -> visible(a, R.id.fl_usecar));
        assertFalse(booked.isShowing());
        assertFalse(a.isFinishing());
        assertEquals("2", order().get("status").getAsString());
        assertEquals("鄂A·D1011（5座）", text(a, R.id.tv_carnum_usercar));
        assertEquals("收费方式：时间+公里", text(a, R.id.tv_fee_type_usercar));
    }

    @Test
    public void useCarWithNoPlanLoadedStaysOnTheScreen() throws Exception {
        // Car 102 is booked while the booking screen is opened for car 101, whose recommended
        // plans stay empty.
        book("102", "1");
        DingActivity ding = start(DingActivity.class, new Intent().putExtra("carId", "101"));
        settle();
        assertTrue(ding.getRecomList().isEmpty());
        click(ding, R.id.btn_usecar);
        assertFalse(ding.isFinishing());
        // The existing booking is left untouched.
        assertEquals("102", order().get("carId").getAsString());
    }

    @Test
    public void cancellingTheBookingFreesTheCarAndKeepsTheScreen() throws Exception {
        book("102", "1");
        fix(LAT, LNG);
        MainActivity a = main();
        await(() -> dialogWith(R.id.ib_cancel_reservation) != null);
        Dialog booked = dialogWith(R.id.ib_cancel_reservation);
        String before = text(booked, R.id.tv_time);
        // A minute of looper time changes the countdown shown in the booked dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNotEquals(before, text(booked, R.id.tv_time));
        click(booked, R.id.ib_cancel_reservation);
        click(dialogWith(R.id.btn_dialog_confirm), R.id.btn_dialog_confirm);
        await(() -> !booked.isShowing());
        // The toast reports how many cancels are left for today; on the server the order is gone
        // and car 102 no longer has a user.
        assertEquals("取消预约成功，今日还可取消2次", toast());
        assertFalse(a.isFinishing());
        assertNull(order());
        assertFalse(car("102").has("user"));
    }

    @Test
    public void pickingUpADayPlanAsksForPaymentFirst() throws Exception {
        // Plan "2" is the day plan, which has to be paid before pick-up.
        book("101", "2");
        fix(LAT, LNG);
        MainActivity a = main();
        await(() -> dialogWith(R.id.ib_pick_car) != null);
        click(dialogWith(R.id.ib_pick_car), R.id.ib_pick_car);
        click(dialogWith(R.id.btn_dialog_confirm), R.id.btn_dialog_confirm);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay intent carries the booking reply as JSON, whose data names chargeType "2".
        assertEquals("2", new JSONObject(pay.getStringExtra("json")).getJSONObject("data").getString("chargeType"));

        // The payment is made directly on the server rather than through PayActivity; after
        // back(), the screen shows the paid order panel, fl_order2.
        assertEquals(1, call(cb -> HttpRequestManager.balancePayMent("", "0", "", "2", "101", "", "rule", cb)).getInt("status"));
        back();
        await(() -> visible(a, R.id.fl_order2));
        assertEquals("日付费", text(a, R.id.tv_title2));
        click(a, R.id.btn_fee2);
        // The paid order's fee rules show only the day rule.
        View rule = row(dialogWith(R.id.lvFee), R.id.lvFee, 0);
        assertEquals(View.GONE, rule.findViewById(R.id.listview).getVisibility());
        assertEquals(View.VISIBLE, rule.findViewById(R.id.ll_day_rule).getVisibility());
        assertEquals(View.GONE, rule.findViewById(R.id.ll_week_rule).getVisibility());
        dialogWith(R.id.lvFee).dismiss();
        click(a, R.id.ib_pick_car2);
        click(dialogWith(R.id.btn_dialog_confirm), R.id.btn_dialog_confirm);
        await(() -> visible(a, R.id.fl_usecar));
        // Once picked up, the day plan's panel shows its start and end time.
        assertEquals("日收费", text(a, R.id.tv_title_usercar));
        assertTrue(text(a, R.id.tv_fee_type_usercar).startsWith("起止时间："));
    }

    // ---- job 4: car commands and navigation ----

    @Test
    public void carInUseTakesCommandsAndFindsBranches() throws Exception {
        inUse("101");
        // Server.elapse with 600 seconds makes the panel read 10 minutes (600 / 60) of use.
        Server.elapse(PHONE, 600);
        fix(LAT, LNG);
        MainActivity a = main();
        await(() -> visible(a, R.id.fl_usecar));
        // The title starts with the minutes used, and the status line shows an estimated fee with
        // two decimals.
        assertTrue(text(a, R.id.tv_title_usercar).startsWith("使用时长：10分钟"));
        assertTrue(text(a, R.id.tv_status_usercar).matches("预计费用：\\d+\\.\\d\\d元"));
        String used = text(a, R.id.tv_title_usercar);
        // The duration text changes while the screen stays open, so it is refreshed as the screen
        // runs.
        await(() -> !text(a, R.id.tv_title_usercar).equals(used));

        click(a, R.id.ib_find_car_usercar);
        await(() -> "鸣笛成功".equals(toast()));
        click(a, R.id.ib_open_door_usercar);
        await(() -> "车门已打开".equals(toast()));
        // The door commands change the car's door field on the server as well as showing a toast.
        assertEquals("open", car("101").get("door").getAsString());
        click(a, R.id.ib_close_door_usercar);
        await(() -> "车门已关闭".equals(toast()));
        assertEquals("closed", car("101").get("door").getAsString());

        click(a, R.id.ib_network_usercar);
        // The branch button shows a parking panel with its address and draws one route to it.
        await(() -> visible(a, R.id.fl_parking));
        assertEquals("武昌区中山路停车场", text(a, R.id.tv_parking_address));
        await(() -> map(a).getPolylines().size() == 1);
        Marker parking = null;
        for (Marker m : map(a).getMapScreenMarkers()) {
            if ("marker_parking".equals(m.getObject())) {
                parking = m;
            }
        }
        // The parking marker is found by its object tag and lies at the parking point's latitude.
        assertEquals(30.504, parking.getPosition().latitude, 1e-9);

        click(a, R.id.ib_parking_dh);
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Without the navigation app installed, choosing it shows a toast and closes the sheet.
        sheet.getContentView().findViewById(R.id.gaode_btn).performClick();
        assertEquals("您尚未安装高德地图", toast());
        assertFalse(sheet.isShowing());
        android.content.pm.PackageInfo gaode = new android.content.pm.PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        // Once the navigation app's package is registered, the same choice starts its navigation
        // intent, with the destination written as dlat and dlon to four decimals.
        shadowOf(a.getPackageManager()).installPackage(gaode);
        click(a, R.id.ib_parking_dh);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gaode_btn).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getDataString().contains("dlat=30.5040&dlon=114.3030"));

        // After two taps on the parking marker, the parking panel is hidden and the route is
        // removed.
        tap(a, parking);
        tap(a, parking);
        assertFalse(visible(a, R.id.fl_parking));
        assertTrue(map(a).getPolylines().isEmpty());
    }

    @Test
    public void parkingMarkerTappedWithTheCarPanelHiddenDoesNothing() throws Exception {
        inUse("101");
        fix(LAT, LNG);
        MainActivity a = main();
        await(() -> visible(a, R.id.fl_usecar));
        click(a, R.id.ib_network_usercar);
        await(() -> visible(a, R.id.fl_parking));
        Marker parking = null;
        for (Marker m : map(a).getMapScreenMarkers()) {
            if ("marker_parking".equals(m.getObject())) {
                parking = m;
            }
        }
        a.findViewById(R.id.fl_usecar).setVisibility(View.GONE); // as the order check leaves it once the trip is over
        tap(a, parking);
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertNull(dialogWith(R.id.lv_carlist));
    }

    // ---- issue 9 job 1: give back the car ----

    @Test
    public void givingBackTheCarOpensTheEndOfTrip() throws Exception {
        inUse("101");
        // The fix is set at the parking point found in carInUseTakesCommandsAndFindsBranches;
        // after the return, the car's stored position matches it.
        fix(30.5040, 114.3030);
        MainActivity a = main();
        await(() -> visible(a, R.id.fl_usecar));
        click(a, R.id.ib_open_door_usercar);
        await(() -> "车门已打开".equals(toast()));
        click(a, R.id.btn_huang_usercar);
        // Returning the car is refused while a door is open, and nothing is started.
        await(() -> "请先关闭车门".equals(toast()));
        assertNull(shadowOf(a).peekNextStartedActivity());

        click(a, R.id.ib_close_door_usercar);
        await(() -> "车门已关闭".equals(toast()));
        click(a, R.id.btn_huang_usercar);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(EndTripActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The order moves to status "4", and the car takes the fix's latitude as its position.
        assertEquals("4", order().get("status").getAsString());
        assertEquals(30.504, car("101").get("lat").getAsDouble(), 1e-9);

        // left unpaid: the next main screen still shows the car in use, and 还车 reaches the bill again
        int points = order().getAsJsonArray("route").size();
        // The first screen is taken down before main() replaces the controller, so two main
        // screens never run at once.
        main.pause().stop().destroy();
        MainActivity again = main();
        await(() -> visible(again, R.id.fl_usecar));
        click(again, R.id.btn_huang_usercar);
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(EndTripActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4", order().get("status").getAsString());
        // The route's point count was saved before reopening; the second return adds no points to
        // it.
        assertEquals(points, order().getAsJsonArray("route").size());
    }

    // ---- job 5: guide and pop-ups ----

    @Test
    public void guideMaskLocksTheDrawerAndThePromotionOpens() {
        Server.user(PHONE).addProperty("isguide", "0");
        // With MyApp.isLogin true, the promotion pop-up shows along with the guide; the promotion
        // tap clears the flag.
        MyApp.isLogin = true;
        MainActivity a = main();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        await(() -> dialogWith(R.id.fl_call1) != null && dialogWith(R.id.ib_item) != null);
        // While the guide mask is up, the drawer cannot be opened.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        click(dialogWith(R.id.ib_item), R.id.ib_item);
        Intent promo = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("新用户首单立减", promo.getStringExtra("title"));
        assertFalse(MyApp.isLogin);

        settle(); // the guide timer's userInfo call, answered "0" now, must not land after the next one
        Server.user(PHONE).addProperty("isguide", "1");
        back();
        // With isguide at "1" after back(), the guide dialog is gone and the screen stays open.
        await(() -> dialogWith(R.id.fl_call1) == null);
        assertFalse(a.isFinishing());

        Server.user(PHONE).addProperty("isguide", "0");
        back();
        await(() -> dialogWith(R.id.fl_call1) != null);
        // Pressing back on the guide dialog closes the main screen itself.
        dialogWith(R.id.fl_call1).onBackPressed();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlyAForcedNewerVersionOffersTheUpdate() throws Exception {
        MainActivity a = main();
        call(cb -> HttpRequestManager.version(cb));
        idle();
        assertNull("not forced: no offer", ShadowAlertDialog.getLatestAlertDialog());

        Server.state().getAsJsonObject("version").addProperty("isforce", "1");
        // An apk of three bytes is put on the server so the download can be checked by its size.
        Server.putFile("app-1.2.0.apk", new byte[]{1, 2, 3});
        back();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(update).getTitle().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !update.isShowing());
        // Accepting the offer downloads the file into the app's external files directory, all
        // three bytes of it.
        assertEquals(3, new File(a.getExternalFilesDir(null), "app-1.2.0.apk").length());
    }

    // ---- job 6: drawer ----

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity a = main();
        Object[][] entries = {{R.id.fl_head, MyInfoActivity.class}, {R.id.fl_my_wallet, MyWalletActivity.class},
                {R.id.fl_coupon, CouponActivity.class}, {R.id.fl_my_journey, MyJourneyActivity.class},
                {R.id.fl_my_violation, MyViolationActivity.class}, {R.id.fl_violation_report, ViolationReportActivity.class},
                {R.id.fl_failure_report, FailureReportActivity.class}, {R.id.fl_accident_rescue, AccidentRescueActivity.class},
                {R.id.fl_inviting_friends, InvitationActivity.class}, {R.id.fl_set, SettingActivity.class},
                {R.id.fl_about_us, AboutUsActivity.class}};
        for (Object[] e : entries) {
            click(a, (Integer) e[0]);
            Intent next = shadowOf(a).getNextStartedActivity();
            // A missing start compares as null, so the message names the expected screen instead
            // of failing with a null pointer.
            assertEquals(((Class<?>) e[1]).getName(), next == null ? null : next.getComponent().getClassName());
        }
        // The book-car button is shown on this screen; it and both call entries open the dialler
        // on the same service number.
        assertTrue(visible(a, R.id.btn_book_car));
        for (int id : new int[]{R.id.fl_call, R.id.fl_call_book_car, R.id.btn_book_car}) {
            click(a, id);
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:0755-55500001", dial.getDataString());
        }
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
