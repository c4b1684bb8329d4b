/*
 * Drives the trip and violation screens under Robolectric against the per-user data held by
 * Server, checking what lists, details and the map show and which activity each tap starts.
 * Screens are reached either through the drawer with fromDrawer or directly with start and extras,
 * and each next screen is taken with follow on the activity a tap started. Server.user(PHONE)
 * holds what the screens load. Tests empty its trips or violations arrays only after the populated
 * checks, since screens started later read the changed data. Picture, photo and report checks
 * reuse the ReportsTest helpers.
 */
package com.welteza.tezhicar.report;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.MyJourneyActivity;
import com.welteza.tezhicar.activity.MyViolationActivity;
import com.welteza.tezhicar.activity.ParkFeeActivity;
import com.welteza.tezhicar.activity.TripDetailsActivity;
import com.welteza.tezhicar.activity.ViolationDetailsActivity;
import com.welteza.tezhicar.bean.Location;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trips, trip details, the parking-fee claim and violations. */
public class TripsTest extends AppTest {

    /**
     * Follows one trip from its list row to the details screen and checks the extras the tap
     * passes: the route id, and a list of three Location points whose first longitude is kept as
     * the string "114.299770".
     */
    @Test
    public void tripsListShowsRowsAndOpensTheTripWithItsRoute() throws Exception {
        MyJourneyActivity trips = fromDrawer(R.id.fl_my_journey, MyJourneyActivity.class);
        ListView list = trips.findViewById(R.id.lv_record);
        // The row is awaited rather than read at once, and exactly one child is expected. The date
        // and time cells are then checked only by pattern (yyyy-MM-dd and HH:mm-HH:mm), not by
        // value.
        await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("鄂A·D1011", text(row, R.id.tv_carnum));
        assertEquals("￥23.40", text(row, R.id.tv_fee));
        assertTrue(text(row, R.id.tv_date).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(text(row, R.id.tv_time).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
        // The empty-state frame has the same id as on the violations screen and stays hidden while
        // a row exists.
        assertEquals(View.GONE, trips.findViewById(R.id.fl_no_violation).getVisibility());

        notFast(); // the main screen's tab took a tap just now
        list.performItemClick(row, 0, 0);
        // peek leaves the intent in the started-activity queue, unlike getNextStartedActivity used
        // elsewhere.
        Intent next = shadowOf(trips).peekNextStartedActivity();
        assertEquals("r1", next.getStringExtra("routeId"));
        assertEquals(3, ((List<?>) next.getSerializableExtra("location")).size());
        assertEquals("114.299770", ((Location) ((List<?>) next.getSerializableExtra("location")).get(0)).getLng());
        follow(trips, TripDetailsActivity.class);

        // no trips: the empty hint
        Server.user(PHONE).add("trips", new JsonArray());
        MyJourneyActivity empty = start(MyJourneyActivity.class);
        await(() -> empty.findViewById(R.id.fl_no_violation).getVisibility() == View.VISIBLE);
        // getCount is the adapter's item count, zero here, whereas getChildCount above counts
        // laid-out rows.
        assertEquals(0, ((ListView) empty.findViewById(R.id.lv_record)).getCount());
    }

    /**
     * Opens trip details directly with routeId r1 and the class extra set to MyJourneyActivity's
     * simple name. Reached from violation details instead, the claim button is gone, as the
     * violations test checks.
     */
    @Test
    public void tripDetailsShowTheTripDrawItsRouteFoldAndOpenTheParkingFeeClaim() {
        loggedIn();
        TripDetailsActivity trip = start(TripDetailsActivity.class, new Intent()
                .putExtra("routeId", "r1").putExtra("class", MyJourneyActivity.class.getSimpleName()));
        await(() -> text(trip, R.id.tv_carNumber).equals("鄂A·D1011"));
        assertEquals("￥23.40", text(trip, R.id.tv_consume));
        // The duration is spelled out in hours, minutes and seconds: here 1 h 10 min 0 s.
        assertEquals("1小时10分钟0秒", text(trip, R.id.tv_routetime));
        assertTrue(text(trip, R.id.tv_start_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Both times use the yyyy-MM-dd HH:mm:ss layout, so a plain string comparison orders them,
        // and the end must come after the start.
        assertTrue(text(trip, R.id.tv_endtime).compareTo(text(trip, R.id.tv_start_time)) > 0);
        ReportsTest.awaitPicture(trip.findViewById(R.id.iv_car));

        // the route: start -> middle -> end, markers at both ends, camera fitted to them
        AMap map = ((MapView) trip.findViewById(R.id.mapView)).getMap();
        // Two polylines, start to middle and middle to end. The shared middle point is the first
        // line's last point and the second line's first.
        List<Polyline> lines = map.getPolylines();
        assertEquals(2, lines.size());
        same(lines.get(0).getPoints().get(1), lines.get(1).getPoints().get(0));
        LatLng start = lines.get(0).getPoints().get(0), end = lines.get(1).getPoints().get(1);
        // served as the car's GPS reports it, drawn where the car stood on the main map
        assertEquals(30.5018, start.latitude, 1e-5);
        assertEquals(114.3052, start.longitude, 1e-5);
        assertEquals(114.3030, end.longitude, 1e-5);
        // getMapScreenMarkers must list the start marker first and the end marker second.
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(2, markers.size());
        same(start, markers.get(0).getPosition());
        same(end, markers.get(1).getPosition());
        // Advances the main looper by 600 ms so queued map work, such as the camera fit, has run
        // before the markers are projected to screen pixels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (Marker m : markers) {
            android.graphics.Point p = map.getProjection().toScreenLocation(m.getPosition());
            View mv = trip.findViewById(R.id.mapView);
            // Each marker must project inside the map view's bounds, edges included.
            assertTrue(p.x >= 0 && p.x <= mv.getWidth() && p.y >= 0 && p.y <= mv.getHeight());
        }
        // A zoom above 12 rules out a fit that keeps both markers on screen only by zooming far
        // out.
        assertTrue(map.getCameraPosition().zoom > 12);

        // the bottom panel folds and unfolds from its triangle
        View triangle = trip.findViewById(R.id.ib_upper_triangle);
        // The same triangle toggles the bottom panel: the first touch hides it (GONE) and the
        // second shows it again.
        touch(triangle);
        assertEquals(View.GONE, trip.findViewById(R.id.fl_bottom).getVisibility());
        touch(triangle);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.fl_bottom).getVisibility());

        assertEquals("停车费报销", text(trip, R.id.ib_skip));
        click(trip, R.id.ib_skip);
        // The claim screen receives the same routeId the details screen was opened with.
        assertEquals("r1", follow(trip, ParkFeeActivity.class).getIntent().getStringExtra("routeId"));
    }

    /**
     * Checks the claim form's two refusals in order: an empty amount is refused first, then an
     * amount with no payout method. Only with a photo, a payout choice and an amount does the
     * report go out.
     */
    @Test
    public void parkingFeeClaimSendsAmountPayoutAndReceipts() throws Exception {
        loggedIn();
        ParkFeeActivity fee = start(ParkFeeActivity.class, new Intent().putExtra("routeId", "r1"));
        click(fee, R.id.btn_confirm);
        assertEquals("请输入金额", toast());
        ((android.widget.EditText) fee.findViewById(R.id.et_momey)).setText("12.5");
        click(fee, R.id.btn_confirm);
        assertEquals("请选择收款方式", toast());

        ReportsTest.addPhotoByCamera(fee);
        // Both payout buttons are tapped, balance first and WeChat last; the claim sent afterwards
        // carries type "2".
        click(fee, R.id.ib_balance);
        click(fee, R.id.ib_wx);
        click(fee, R.id.btn_confirm);
        JsonObject claim = ReportsTest.awaitReport("reimbursement");
        assertEquals("2", claim.get("type").getAsString());
        assertEquals("12.5", claim.get("money").getAsString());
        assertEquals("r1", claim.get("routeId").getAsString());
        // The image field must match ReportsTest.IMG, the pattern shared with the other reports.
        assertTrue(claim.get("img").getAsString().matches(ReportsTest.IMG));
        // The screen finishes once the claim is accepted, and the success toast is read only after
        // that.
        await(fee::isFinishing);
        assertEquals("提交成功，我们会尽快处理", toast());
    }

    /**
     * Covers the violation row, its details with photo, the jump to the related trip, and two
     * cases where the server holds nothing.
     */
    @Test
    public void violationsListOpenDetailsWithPhotoAndTheRelatedTrip() {
        MyViolationActivity violations = fromDrawer(R.id.fl_my_violation, MyViolationActivity.class);
        ListView list = violations.findViewById(R.id.lv_record);
        await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("鄂A·D1011", text(row, R.id.tv_carNumber));
        assertEquals("未处理", text(row, R.id.tv_status));
        assertEquals("0分", text(row, R.id.tv_points));
        assertEquals("150元", text(row, R.id.tv_fine));
        // The row's time shows minutes only, while the trip details show seconds too.
        assertEquals("2025-03-05 17:32", text(row, R.id.tv_time));

        list.performItemClick(row, 0, 0);
        ViolationDetailsActivity details = follow(violations, ViolationDetailsActivity.class);
        await(() -> text(details, R.id.tv_illegalno).equals("420100250305001"));
        assertEquals("武汉市武昌区中北路", text(details, R.id.tv_address));
        assertEquals("机动车违反规定停放", text(details, R.id.tv_des));
        assertEquals("150", text(details, R.id.tv_fine));
        ReportsTest.awaitPicture(details.findViewById(R.id.ib_img));

        click(details, R.id.btn_relation);
        TripDetailsActivity trip = follow(details, TripDetailsActivity.class);
        // Reached from a violation, the trip screen hides its claim button.
        assertEquals(View.GONE, trip.findViewById(R.id.ib_skip).getVisibility());
        AMap map = ((MapView) trip.findViewById(R.id.mapView)).getMap();
        // Markers are awaited first because the map fills only after the trip loads; the polylines
        // are counted after that.
        await(() -> map.getMapScreenMarkers().size() == 2);
        assertEquals(2, map.getPolylines().size());

        // no violations: the empty hint
        Server.user(PHONE).add("violations", new JsonArray());
        MyViolationActivity empty = start(MyViolationActivity.class);
        await(() -> empty.findViewById(R.id.fl_no_violation).getVisibility() == View.VISIBLE);
        // details of a record the server no longer has lead to no trip
        ViolationDetailsActivity gone = start(ViolationDetailsActivity.class, new Intent().putExtra("id", "v1"));
        // settle lets the failed detail load finish. Clearing the queue then leaves only what the
        // relation button itself starts for the null check.
        settle();
        shadowOf(gone).clearNextStartedActivities();
        click(gone, R.id.btn_relation);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    /**
     * Compares two points to 1e-9 degrees, which is equality in effect for coordinates passed
     * through unchanged while still allowing for double rounding.
     */
    private static void same(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }
}
