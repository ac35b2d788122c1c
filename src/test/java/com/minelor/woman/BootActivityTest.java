/*
 * Drives BootActivity's launch under Robolectric up to the start of B1GameActivity. Creating an
 * OBB the app can't read adds a storage popup and a READ_EXTERNAL_STORAGE request; without it,
 * only POST_NOTIFICATIONS is asked. HostPermissions answers the system request and captures
 * System.exit. The tests check the permissions asked and their order, and the push extras written
 * to the push_notification file. They also check the deny popup, whose Settings button opens the
 * app's details screen. Dialogs are posted, so each check idles the main looper before reading the
 * latest alert.
 */
package com.minelor.woman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    /** An OBB that exists but can't be opened for reading: a directory under the OBB's name. */
    private static void makeUnreadableObb() {
        // mkdirs makes the OBB path a directory, so it exists but can't be read as a file. Only
        // the first and third tests call this, and only they get the storage popup.
        new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.minelor.woman/main.1.com.minelor.woman.obb").mkdirs();
    }

    private static AlertDialog showingAlert() {
        // Posted tasks run first; a dialog shown through the looper isn't showing until then.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView an AlertDialog uses for its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchAsksPermissionsThenStartsGameAndStoresPush() throws Exception {
        makeUnreadableObb();
        // The extras have the shape of a push message. "from" is included so the test can check
        // that it is left out of the stored record.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1")
                .putExtra("google.sent_time", 123L).putExtra("message", "hello").putExtra("from", "x");
        Activity boot = Robolectric.buildActivity(BootActivity.class, push).setup().get();

        AlertDialog popup = showingAlert();
        assertTrue(message(popup).contains("storage access"));
        // The positive button leads to the system permission request. Idling lets that posted
        // request start before HostPermissions looks for it.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A single request carries both permissions, storage first and then notifications.
        String[] asked = HostPermissions.answer(boot, true);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                "android.permission.POST_NOTIFICATIONS"}, asked);

        Intent started = shadowOf(boot).getNextStartedActivity();
        assertEquals(B1GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(boot.isFinishing());

        // The pushes are stored as a JSON array in the app's external files dir.
        File saved = new File(boot.getExternalFilesDir(null), "push_notification");
        JSONArray pushes = new JSONArray(new String(Files.readAllBytes(saved.toPath())));
        assertEquals(1, pushes.length());
        assertEquals("hello", pushes.getJSONObject(0).getString("message"));
        assertEquals(123L, pushes.getJSONObject(0).getLong("sent_time"));
        // Only some extras are kept: "from" is dropped, and a positive trigger_time is added.
        assertFalse(pushes.getJSONObject(0).has("from"));
        assertTrue(pushes.getJSONObject(0).getLong("trigger_time") > 0);
    }

    @Test
    public void notificationDeniedStillStartsTheGame() {
        Activity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With a readable OBB, only the notification permission is asked, and denying it still
        // starts the game.
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, HostPermissions.answer(boot, false));
        assertEquals(B1GameActivity.class.getName(),
                shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storageDeniedShowsDenyPopupWhoseSettingButtonOpensAppSettings() {
        makeUnreadableObb();
        Activity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        showingAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostPermissions.answer(boot, false);

        AlertDialog deny = showingAlert();
        assertTrue(message(deny).contains("cannot start"));
        assertEquals("Settings", deny.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // exitStatusOf stops the System.exit and returns its status. The result is 0 here, so the
        // Settings button exits normally after starting the settings screen.
        int exitStatus = HostPermissions.exitStatusOf(() -> deny.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        assertEquals(0, exitStatus);

        Intent settings = shadowOf(boot).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI with the app's package name, so the details screen is this
        // app's own.
        assertEquals("package:com.minelor.woman", settings.getDataString());
        assertTrue(boot.isFinishing());
    }
}
