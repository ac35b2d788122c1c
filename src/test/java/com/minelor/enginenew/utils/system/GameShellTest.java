/*
 * Drives the real game activity through its lifecycle under Robolectric and checks the static
 * helpers the game calls. These cover device and app facts, network type, clipboard, store links,
 * crash tag parsing, root and emulator checks, asset and OBB copying, alerts and the preloader.
 * Each test starts from a freshly set up activity. Several helpers post their work to the main
 * thread, so tests idle the looper before checking results.
 */
package com.minelor.enginenew.utils.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.WindowManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.minelor.GamePlatformSdk.PluginActivityListener;
import com.minelor.GamePlatformSdk.PluginActivityManager;
import com.minelor.woman.B1GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    private ActivityController<B1GameActivity> controller;
    private B1GameActivity game;

    @Before
    public void startGame() {
        // setup() runs create, start, resume and the visible steps, so the activity is live for
        // every test.
        controller = Robolectric.buildActivity(B1GameActivity.class).setup();
        game = controller.get();
    }

    @After
    public void stopGame() {
        // A test that destroys the activity itself leaves gameActivity null, and this check skips
        // a second teardown.
        if (B1GameActivity.gameActivity != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, which is needed after calls that show dialogs
        // or touch the clipboard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameActivityPublishesItselfGoesFullScreenAndForwardsEvents() {
        assertSame(game, B1GameActivity.gameActivity);
        assertEquals("com.minelor.woman", DeviceInfo.getPackageName());
        assertEquals("1.0", DeviceInfo.getVersionName());
        assertEquals("Minelor", DeviceInfo.getAppName());
        assertFalse(DeviceInfo.getUdid().isEmpty());
        // Full screen is checked through the window flag set at start.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        List<String> events = new ArrayList<>();
        // Records each callback by name, so the final list shows both order and count.
        PluginActivityListener listener = new PluginActivityListener() {
            public void OnPause() { events.add("pause"); }
            public void OnResume() { events.add("resume"); }
            public void OnRestart() { events.add("restart"); }
            public void OnStop() { events.add("stop"); }
            public void OnNewIntent(Intent newIntent) { events.add("newIntent"); }
            public void OnBackPressed() { events.add("back"); }
            public void OnConfigurationChanged(Configuration newConfig) { events.add("config"); }
            public void OnActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
            public void OnDestroy() { events.add("destroy"); }
        };
        // Registered on the shared manager and removed in finally, so later tests don't keep
        // writing to this list.
        PluginActivityManager.GetInstance().AddListener(listener);
        try {
            // pause, stop, restart, start, resume yields only pause, stop, restart and resume
            // events, since the listener has no start callback.
            controller.pause().stop().restart().start().resume();
            // An intent carrying google.message_id is handed to MessageForwardingService as a
            // service start with the RECEIVE action and the same extras.
            Intent push = new Intent().putExtra("google.message_id", "m7").putExtra("message", "hi");
            controller.newIntent(push);
            Intent forwarded = shadowOf(game).getNextStartedService();
            assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
            assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
            assertEquals("m7", forwarded.getStringExtra("google.message_id"));
            assertEquals("hi", forwarded.getStringExtra("message"));
            // A plain message_id key is forwarded too, so both intents count as newIntent events.
            controller.newIntent(new Intent().putExtra("message_id", "m8"));
            assertEquals("m8", shadowOf(game).getNextStartedService().getStringExtra("message_id"));

            // Flips the orientation and swaps width and height in dp to model a rotation.
            Configuration rotated = new Configuration(game.getResources().getConfiguration());
            rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            rotated.screenWidthDp = rotated.screenHeightDp;
            rotated.screenHeightDp = game.getResources().getConfiguration().screenWidthDp;
            controller.configurationChange(rotated);
            // The same instance after the change shows the activity handles the rotation itself
            // rather than being recreated.
            assertSame(game, controller.get());
            assertSame(game, B1GameActivity.gameActivity);
            shadowOf(game).callOnActivityResult(5, 0, null);
            game.onBackPressed();
            controller.pause().stop().destroy();
            // Destroy clears the static field, which also makes stopGame skip its teardown.
            assertNull(B1GameActivity.gameActivity);
        } finally {
            PluginActivityManager.GetInstance().RemoveListener(listener);
        }
        assertEquals(List.of("pause", "stop", "restart", "resume", "newIntent", "newIntent", "config", "result 5", "back",
                "pause", "stop", "destroy"), events);
    }

    @Test
    public void commonUtilsAnswersTheGamesCalls() throws Exception {
        assertEquals("1.0", CommonUtils.getAppVersion());
        assertEquals("com.minelor.woman", CommonUtils.getBundleIdentifier());
        assertEquals("Minelor", CommonUtils.getGameName());
        assertEquals(Build.VERSION.RELEASE, CommonUtils.getOSVersion());
        assertTrue(CommonUtils.getDeviceVersion().startsWith("Android_"));

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A Wi-Fi network reads as 1, a mobile one as 0, and no active network as -1.
        assertEquals(1, CommonUtils.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, CommonUtils.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, CommonUtils.getNetworkType());

        CommonUtils.CopyStringToPastBoard("invite-42");
        // The copy is posted to the main thread, so the looper must run before the text is read
        // back.
        idle();
        assertEquals("invite-42", CommonUtils.getCopyStringToPastBoard());
        SpannableString styled = new SpannableString("bold code");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", styled));
        // A clip holding styled text reads back as its plain characters.
        assertEquals("bold code", CommonUtils.getCopyStringToPastBoard());

        CommonUtils.GoToAppStore();
        // The app store link uses the market scheme with this package, while GoToGoogleAppStore
        // opens the web URL for the package it is given.
        assertEquals("market://details?id=com.minelor.woman", shadowOf(game).getNextStartedActivity().getDataString());
        CommonUtils.GoToGoogleAppStore("org.other");
        assertEquals("http://play.google.com/store/apps/details?id=org.other",
                shadowOf(game).getNextStartedActivity().getDataString());
        CommonUtils.GoToSamsungStore();
        Intent samsung = shadowOf(game).getNextStartedActivity();
        // The vendor store is opened through its own scheme and pinned to its package, so no other
        // app takes the intent.
        assertEquals("samsungapps://ProductDetail/com.minelor.woman", samsung.getDataString());
        assertEquals("com.sec.android.app.samsungapps", samsung.getPackage());

        // The feature check is case-sensitive and answers false for null.
        assertTrue(CommonUtils.IsSupport("TGTS"));
        assertFalse(CommonUtils.IsSupport("tgts"));
        assertFalse(CommonUtils.IsSupport(null));

        // A Lua error line yields the file's base name and line number; text without such a pair
        // gives Throwable and 0.
        CommonUtils.ExceptionTag tag = CommonUtils.extraTag("scripts/ui/main.lua:42: attempt to index nil");
        assertEquals("main.lua", tag.tag);
        assertEquals("42", tag.lineNum);
        assertEquals("Throwable", CommonUtils.extraTag("no file here").tag);
        assertEquals("0", CommonUtils.extraTag("no file here").lineNum);
        // A Windows path before the file name is cut off, leaving the name, line and message.
        assertEquals("main.lua:42: boom", CommonUtils.extraException("C:\\game\\main.lua:42: boom"));

        // Build tags test-keys count as rooted, and release-keys as not.
        ShadowBuild.setTags("test-keys");
        assertEquals(1, CommonUtils.isRootedDevice());
        ShadowBuild.setTags("release-keys");
        assertEquals(0, CommonUtils.isRootedDevice());
        // Reads the real /proc/cpuinfo of the machine running the test and expects 1 when it names
        // intel or amd.
        String cpu = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).toLowerCase();
        assertEquals(cpu.contains("intel") || cpu.contains("amd") ? 1 : 0, CommonUtils.isQEmuEnvDetected());
        // CheckGoogleApiAvailable returns false in this environment.
        assertFalse(CommonUtils.CheckGoogleApiAvailable());
    }

    @Test
    public void assetsAndObbAreCopiedAndUnzipped() throws Exception {
        File copy = new File(game.getCacheDir(), "lang/bootLang.json");
        // Copies one asset file into a lang folder under the cache, and the result must hold the
        // asset's more_setting text.
        assertTrue(CommonUtils.CopyAssetFolder("bootLang.json", copy.getPath()));
        assertTrue(new String(Files.readAllBytes(copy.toPath())).contains("more_setting"));

        // With no OBB file written yet, the OBB can't be read.
        assertFalse(CommonUtils.CanReadObbFile());
        // Written at Android's main expansion file path, main.<version>.<package>.obb.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.minelor.woman/main.1.com.minelor.woman.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Each entry holds its own name as content, so a copied file shows which entry it came
            // from.
            for (String name : new String[]{"data/a.txt", "data/sub/b.txt", "other.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        assertTrue(CommonUtils.CanReadObbFile());
        File out = new File(game.getCacheDir(), "data");
        // Only entries under data/ are copied, with that prefix dropped, so sub/b.txt lands under
        // out and other.txt is skipped.
        assertTrue(CommonUtils.CopyFolderInMainObb("data", out.getPath()));
        assertEquals("data/sub/b.txt", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
        assertFalse(new File(out, "other.txt").exists());
        // A folder with no entries in the OBB reports false.
        assertFalse(CommonUtils.CopyFolderInMainObb("missing", out.getPath()));
        assertTrue(CommonUtils.ExitObb());

        // UnZipObb extracts the archive into the files dir, so the top-level other.txt sits at its
        // root; a file that doesn't exist gives false.
        assertTrue(CommonUtils.UnZipObb(obb.getPath()));
        assertEquals("other.txt", new String(Files.readAllBytes(new File(game.getFilesDir(), "other.txt").toPath())));
        assertFalse(CommonUtils.UnZipObb(new File(game.getCacheDir(), "none.obb").getPath()));
    }

    @Test
    public void alertsReportTheirButtonAndThePreloaderShowsAndHides() {
        UIUtil._ShowAlert("Main", "OnAlert", "Title", "Quit?", "Yes", "No", "");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // A second alert shown while one is still open is dropped, so the latest dialog is still
        // the first.
        UIUtil._ShowAlert("Main", "OnOther", "Second", "dropped", "Ok", "", "");
        idle();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The pressed button is reported to Unity as its DialogInterface constant, with
        // BUTTON_POSITIVE being -1.
        assertArrayEquals(new String[]{"Main", "OnAlert", "-1"},
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));

        int[] pressed = {0};
        // ShowPopup instead hands the pressed button to a callback.
        UIUtil.ShowPopup(game, "", "Sure?", "Ok", "Cancel", which -> pressed[0] = which);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, pressed[0]);
        UIUtil.ShowPopup(game, "", "Sure?", "Ok", "", which -> pressed[0] = which);
        idle();
        // Cancelling the popup reports BUTTON_NEUTRAL to the callback.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(DialogInterface.BUTTON_NEUTRAL, pressed[0]);

        // The preloader is a dialog that is shown and hidden through posted work, so each step
        // idles the looper.
        UIUtil._ShowPreloader();
        idle();
        Dialog preloader = ShadowDialog.getLatestDialog();
        assertTrue(preloader.isShowing());
        UIUtil._HidePreloader();
        idle();
        assertFalse(preloader.isShowing());
    }
}
