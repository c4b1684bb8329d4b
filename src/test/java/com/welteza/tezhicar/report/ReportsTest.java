/*
 * Tests the three report screens. Each screen is filled in step by step, with every missing field
 * checked against its refusal toast in the screen's own order, and the report the server records
 * is then compared field by field. Shared helpers choose the plate's region from its popup and add
 * photos from the camera or the album through the crop step. Others map provider URIs to files,
 * wait for an image in a view, and pick out the newest server report of a given kind.
 */
package com.welteza.tezhicar.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.AccidentRescueActivity;
import com.welteza.tezhicar.activity.FailureReportActivity;
import com.welteza.tezhicar.activity.ViolationReportActivity;
import com.welteza.tezhicar.okhttp.HttpRequestManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Violation report, fault report and accident rescue; helpers for photos, the region list and the server's records. */
public class ReportsTest extends AppTest {
    /**
     * Matches an uploaded picture's URL: the server's file base, then "u", digits, a dot and an
     * extension.
     */
    static final String IMG = java.util.regex.Pattern.quote(HttpRequestManager.BASE_URL + "common/file/") + "u\\d+\\.\\w+";

    @Test
    public void violationReportSendsTypesPlatePlaceTimeNoteAndPhoto() throws Exception {
        ViolationReportActivity report = fromDrawer(R.id.fl_violation_report, ViolationReportActivity.class);
        GridView types = report.findViewById(R.id.gv_irregularitie);
        // The five violation types are laid out as grid children, which the clicks below use.
        await(() -> types.getChildCount() == 5);

        click(report, R.id.btn_confirm);
        assertEquals("请输入车牌号码", toast());
        chooseRegion(report, "粤");
        type(report, R.id.et_cardnum, "B12345");
        click(report, R.id.btn_confirm);
        assertEquals("请选择违规行为", toast());
        // Positions 0, 2, 4 and 4 again: the second click on 4 clears it. Only the first and third
        // types are sent, numbered from 1, as "1,3".
        for (int i : new int[]{0, 2, 4, 4}) {
            types.performItemClick(types.getChildAt(i), i, 0);
        }
        click(report, R.id.btn_confirm);
        assertEquals("请填写违规地点", toast());

        click(report, R.id.btn_year);
        // The date and time picker is the dialog of the fragment tagged "all".
        AlertDialog picker = (AlertDialog) ((DialogFragment) ((FragmentActivity) report).getSupportFragmentManager()
                .findFragmentByTag("all")).getDialog();
        // DatePicker months count from zero, so month 2 shows as 03 in the button text.
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2025, 2, 5);
        find(picker.getWindow().getDecorView(), TimePicker.class).setHour(8);
        find(picker.getWindow().getDecorView(), TimePicker.class).setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2025-03-05", text(report, R.id.btn_year));
        assertEquals("08:30:00", text(report, R.id.btn_time));

        type(report, R.id.et_address, "武昌区中南路");
        type(report, R.id.et_note, "占用消防通道");
        RecyclerView grid = tapAddCell(report, R.id.btn_take_photo);
        // The add-photo tap starts the camera, and its OK result starts the crop. Cancelling the
        // crop leaves the grid at its single add cell.
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, grid.getAdapter().getItemCount()); // a crop given up adds nothing
        addPhotoByCamera(report);
        click(report, R.id.btn_confirm);
        JsonObject sent = awaitReport("violation");
        assertEquals("1,3", sent.get("type").getAsString());
        assertEquals("粤", sent.get("territoriality").getAsString());
        assertEquals("B12345", sent.get("carNumber").getAsString());
        assertEquals("2025-03-05 08:30:00", sent.get("time").getAsString());
        assertEquals("武昌区中南路", sent.get("address").getAsString());
        assertEquals("占用消防通道", sent.get("note").getAsString());
        assertTrue(sent.get("img").getAsString().matches(IMG));
        await(report::isFinishing);
    }

    @Test
    public void faultReportSendsTypePlateAndNoteAndCallsService() {
        loggedIn();
        FailureReportActivity report = start(FailureReportActivity.class);
        GridView types = report.findViewById(R.id.gv_malfunctiontype);
        await(() -> types.getChildCount() == 5);
        assertEquals("车门故障", text(types.getChildAt(1), R.id.cb_irregularitie));

        click(report, R.id.btn_confirm);
        assertEquals("请输入车牌号码", toast());
        type(report, R.id.et_cardnum, "A12345");
        click(report, R.id.btn_confirm);
        assertEquals("请选择故障类型", toast());
        // Position 1 is sent as type "2", and the plate goes out as region and number joined.
        types.performItemClick(types.getChildAt(1), 1, 0);
        chooseRegion(report, "鄂");
        type(report, R.id.tv_note, "右后门无法关闭");
        click(report, R.id.btn_confirm);
        JsonObject sent = awaitReport("malfunction");
        assertEquals("2", sent.get("type").getAsString());
        assertEquals("鄂A12345", sent.get("carnumback").getAsString());
        assertEquals("右后门无法关闭", sent.get("desc").getAsString());
        await(report::isFinishing);

        // The call button dials the number it shows.
        click(report, R.id.btn_call);
        Intent dial = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + text(report, R.id.btn_call), dial.getDataString());
    }

    @Test
    public void accidentRescueDialsAndSendsCasualtiesPlateAndPhotos() throws Exception {
        loggedIn();
        AccidentRescueActivity rescue = start(AccidentRescueActivity.class);
        // Each emergency row starts exactly one dial, which the null check after it proves.
        touch(rescue.findViewById(R.id.fl_110));
        assertEquals("tel:110", shadowOf(rescue).getNextStartedActivity().getDataString());
        assertNull(shadowOf(rescue).getNextStartedActivity());
        touch(rescue.findViewById(R.id.fl_120));
        assertEquals("tel:120", shadowOf(rescue).getNextStartedActivity().getDataString());
        assertNull(shadowOf(rescue).getNextStartedActivity());

        click(rescue, R.id.btn_confirm);
        assertEquals("请输入车牌号码", toast());
        type(rescue, R.id.et_cardnum, "A88888");
        click(rescue, R.id.btn_confirm);
        assertEquals("请选择人员伤亡情况", toast());
        click(rescue, R.id.btn_type1);
        click(rescue, R.id.btn_type2);
        // Choosing the second casualty button turns its text white and the first back to grey, and
        // the sent type is "2".
        assertEquals(0xffffffff, ((Button) rescue.findViewById(R.id.btn_type2)).getCurrentTextColor());
        assertEquals(0xff666666, ((Button) rescue.findViewById(R.id.btn_type1)).getCurrentTextColor());
        chooseRegion(rescue, "湘");
        addPhotoFromAlbum(rescue);
        addPhotoByCamera(rescue);
        click(rescue, R.id.btn_confirm);
        JsonObject sent = awaitReport("accident");
        assertEquals("2", sent.get("type").getAsString());
        assertEquals("湘", sent.get("territoriality").getAsString());
        assertEquals("A88888", sent.get("carNumber").getAsString());
        // The album and camera photos upload to two different files, sent as one comma-separated
        // value.
        String[] imgs = sent.get("img").getAsString().split(",");
        assertEquals(2, imgs.length);
        assertTrue(imgs[0].matches(IMG) && imgs[1].matches(IMG) && !imgs[0].equals(imgs[1]));
        await(rescue::isFinishing);
    }

    // helpers

    /** Opens the plate region list from btn_select_area and picks the given region. */
    static void chooseRegion(Activity a, String region) {
        click(a, R.id.btn_select_area);
        // The region list lives in the latest popup, and five regions must load before the rows
        // are searched.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.lv_area);
        await(() -> list.getAdapter().getCount() == 5);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Every row is checked and the matching one clicked; if none matches, the assertion
            // below fails.
            if (text(row, R.id.tv_name).equals(region)) {
                list.performItemClick(row, i, 0);
            }
        }
        assertEquals(region, text(a, R.id.btn_select_area));
        assertFalse(popup.isShowing());
    }

    /** Takes a photo as the camera would (into the URI it was given), crops it as the cropper would, and waits for the upload. */
    static void addPhotoByCamera(Activity a) throws Exception {
        RecyclerView grid = tapAddCell(a, R.id.btn_take_photo);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the file behind the camera's output URI before the result is
        // delivered, because the crop step later decodes that same file.
        picture(file(out));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        crop(a, grid, out);
    }

    /** Picks a photo as the gallery would (a file URI), crops it, and waits for the upload. */
    static void addPhotoFromAlbum(Activity a) throws Exception {
        RecyclerView grid = tapAddCell(a, R.id.btn_select_from_album);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = picture(new File(a.getCacheDir(), "album.jpg"));
        // The gallery result carries the file URI as its data, and the crop must then be asked for
        // that same URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(a, grid, Uri.fromFile(photo));
    }

    /** The file behind a file URI or one of the app's FileProvider URIs (external-path "external" = external storage root). */
    private static File file(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Only the provider's external-path URIs are accepted. The last segment is taken as a file
        // directly under external storage, so deeper paths are not mapped.
        assertEquals("content://com.welteza.tezhicar/external/" + uri.getLastPathSegment(), uri.toString());
        return new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
    }

    private static RecyclerView tapAddCell(Activity a, int source) {
        RecyclerView grid = a.findViewById(R.id.recyclerView);
        // The add cell is the last adapter position. Tapping it opens a dialog whose camera or
        // album button picks the source.
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        return grid;
    }

    private static void crop(Activity a, RecyclerView grid, Uri source) throws Exception {
        // The cell count is taken first, so the wait below can tell when the upload has added one
        // cell.
        int cells = grid.getAdapter().getItemCount();
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        // The cropper's answer is imitated by decoding the source file and returning the bitmap in
        // the "data" extra.
        Bitmap cropped = BitmapFactory.decodeFile(file(crop.getData()).getPath());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        await(() -> grid.getAdapter().getItemCount() == cells + 1);
    }

    /** Waits for Glide to put the server's picture (not the error picture) into the view. */
    static void awaitPicture(ImageView view) {
        await(() -> view.getDrawable() != null);
        Drawable d = view.getDrawable();
        // A drawable made from the error mipmap means the load failed.
        assertNotEquals(R.mipmap.icon_default_err, shadowOf(d).getCreatedFromResId());
    }

    /** Waits for the server to record a report of the kind, and answers it. */
    static JsonObject awaitReport(String kind) {
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            // The reports array is read under the Server class lock. Only the newest report is
            // looked at, so when it is of another kind the wait goes on.
            synchronized (Server.class) {
                JsonArray reports = Server.state().getAsJsonArray("reports");
                if (reports != null && reports.size() > 0) {
                    JsonObject last = reports.get(reports.size() - 1).getAsJsonObject();
                    found[0] = last.get("kind").getAsString().equals(kind) ? last : null;
                }
            }
            return found[0] != null;
        });
        // Every report must be sent under the seeded user's phone.
        assertEquals(PHONE, found[0].get("phone").getAsString());
        return found[0];
    }

    /**
     * Searches depth-first from root, root first, and returns the first view of the type, or null
     * when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
