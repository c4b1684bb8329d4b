/*
 * Shared steps for the log-in and identity tests, built on AppTest. Photo steps go through choose,
 * which opens the chooser dialog and takes the resulting request off both of Robolectric's start
 * queues. takePhoto then writes the file the request named, and pickPhoto hands back a file URI;
 * both idle so the screen handles the result. Tests call unverified before starting a screen, so
 * the screen reads the changed record.
 */
package com.welteza.tezhicar.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.LoginActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the log-in and identity tests: typing, dialogs, and photos given back as camera or album would. */
abstract class AuthTest extends AppTest {
    /** A valid ID number (its last character is its check digit); a licence number is the holder's ID number. */
    static final String ID = "420106199003071238";
    /**
     * The tag value screens receive when opened from the login screen, that is "LoginActivity".
     */
    static final String FROM_LOGIN = LoginActivity.class.getSimpleName();

    static void type(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
        // Idles so any work triggered by the new text has run before the test goes on.
        idle();
    }

    /** Waits for the screen to start the next one, checks its class and answers its intent. */
    static Intent started(Activity from, Class<?> type) {
        // Peeking does not consume the start, so the await can poll. getNextStartedActivity then
        // removes it, so a later call sees the following start.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The seeded user as one who has not passed the checks, logged in; with or without a known name and ID number. */
    static JsonObject unverified(boolean identityKnown) {
        JsonObject u = Server.user(PHONE);
        // isapprove "0" with isAttestation "1" is the state that LoginTest's routing sends to the
        // licence check, or to the identity check when the ID number is blank.
        u.addProperty("isapprove", "0");
        u.addProperty("isAttestation", "1");
        if (!identityKnown) {
            u.addProperty("truename", "");
            u.addProperty("identityCard", "");
        }
        loggedIn();
        // The returned object is the server's own record, so the tests see the server's later
        // writes through it.
        return u;
    }

    /** Taps a photo button, then the given button of the camera/album chooser; answers the request it starts. */
    private static ShadowActivity.IntentForResult choose(Activity a, int trigger, int button) {
        click(a, trigger);
        click(ShadowDialog.getLatestDialog(), button);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(r);
        // A start for result is also queued as a plain start; taking it off here keeps started()
        // from seeing it later.
        shadowOf(a).getNextStartedActivity();
        return r;
    }

    /** The camera: writes a photo where the request asked, then answers OK. */
    static void takePhoto(Activity a, int trigger) throws Exception {
        ShadowActivity.IntentForResult r = choose(a, trigger, R.id.btn_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the last path segment of the requested output URI is used, with the file placed
        // directly under external storage.
        picture(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()));
        // The result carries no data, since the photo is in the output file rather than in the
        // result.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The album: answers OK with the file URI of a photo. */
    static void pickPhoto(Activity a, int trigger) throws IOException {
        ShadowActivity.IntentForResult r = choose(a, trigger, R.id.btn_select_from_album);
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        File f = picture(new File(a.getCacheDir(), "album.jpg"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }
}
