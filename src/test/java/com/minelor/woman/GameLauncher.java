package com.minelor.woman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as a device's launcher would: BootActivity from the
 * launcher intent, the user allowing what it asks, then the activity it starts. Prints each screen.
 * Run: mvn -q test -Dtest=GameLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity boot = Robolectric.buildActivity(BootActivity.class, launcher).setup().get();
        printScreen(boot);
        ShadowActivity.IntentForResult request = shadowOf(boot).peekNextStartedActivityForResult();
        if (request != null) {
            System.out.println("user allows: " + String.join(", ", HostPermissions.answer(boot, true)));
        }
        Intent next = shadowOf(boot).getNextStartedActivity();
        System.out.println("BootActivity finished: " + boot.isFinishing() + ", started: " + next.getComponent().getShortClassName());
        Activity game = Robolectric.buildActivity(B1GameActivity.class, next).setup().get();
        printScreen(game);
    }

    /** Prints the activity's views and the dialog on top of it, if one is showing. */
    public static void printScreen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
