/*
 * Runs UI work on an activity's main thread and shows one modal alert at a time, plus a reusable
 * loading spinner. Exceptions thrown inside that work are logged, not rethrown. The static
 * singleAlert is shared by the Unity-facing _ShowAlert and the Java-facing ShowPopup. It is set
 * once a dialog is shown and cleared by its click or cancel listener, so a request made while an
 * alert is up is dropped. The choice goes to Unity through UnitySendMessage or to a PopupCallBack.
 */
package com.minelor.enginenew.utils.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;

import com.minelor.woman.B1GameActivity;
import com.unity3d.player.UnityPlayer;

public class UIUtil {

    /**
     * Posts r to the UI thread of B1GameActivity.gameActivity, so that field must already be set
     * by the activity's onCreate; an Exception from r is caught and only its message logged, while
     * an Error still propagates.
     */
    public static void runSafelyOnUiThread(final Runnable r) {
        B1GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    Log.d("B1GameActivity", "should run on UI thread: " + e.getMessage());
                }

            }

        });
    }

    /**
     * Same wrapper for an explicit activity, which lets ShowPopup run from BootActivity before the
     * game activity exists; failures are logged with a "2" prefix.
     */
    public static void runSafelyOnUiThread(Activity ac, final Runnable r) {
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    Log.d("B1GameActivity", "2 should run on UI thread: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The alert now on screen; both _ShowAlert and ShowPopup return without showing anything while
     * it is non-null.
     */
    private static AlertDialog singleAlert;
    /**
     * Gives the negative button focus, also in touch mode, when the dialog appears; it reads the
     * button through singleAlert rather than the dialog argument.
     */
    private static DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            Button negativeButton = singleAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setFocusable(true);
            negativeButton.setFocusableInTouchMode(true);
            negativeButton.requestFocus();
        }
    };
    /**
     * Reports the choice to gameObject's callbackName method as the Android button constant in
     * text: a tap on positive sends "-1", negative "-2", neutral "-3".
     */
    public static void _ShowAlert(final String gameObject, final String callbackName, final String title, final String message,
                            final String buttonPositive, final String buttonNegative, final String buttonNeutral) {

        if(singleAlert != null){
            return;
        }
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again here: a second request can pass the check above before this runs.
                if(singleAlert != null){
                    return;
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cleared before Unity is told, so a handler that reacts by requesting
                        // another alert is not blocked.
                        singleAlert = null;
                        UnityPlayer.UnitySendMessage(gameObject, callbackName, Integer.toString(which));
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back-key cancel is sent as BUTTON_NEGATIVE, so Unity cannot tell it
                        // apart from a tap on the negative button.
                        UnityPlayer.UnitySendMessage(gameObject, callbackName, Integer.toString(DialogInterface.BUTTON_NEGATIVE));
                        singleAlert = null;
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(B1GameActivity.gameActivity).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setOnCancelListener(cancelListener);
                // Touches outside do not cancel; only a button or the back key closes the dialog.
                alertDialog.setCanceledOnTouchOutside(false);
                // A null or empty label leaves that button out; with all three empty, only the
                // back key can close the alert.
                if(buttonPositive!=null && !buttonPositive.equals(""))
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositive, listener);
                if(buttonNegative!=null && !buttonNegative.equals(""))
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegative, listener);
                if(buttonNeutral!=null && !buttonNeutral.equals(""))
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonNeutral, listener);

                alertDialog.setOnShowListener(onShowListener);
                alertDialog.show();
                // Recorded after show(), so if building or showing throws, singleAlert stays null
                // and later requests are still accepted.
                singleAlert = alertDialog;
            }
        });
    }

    public static void _ShowPreloader() {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowPreloader();
            }
        });
    }

    public static void _HidePreloader() {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                HidePreloader();
            }
        });
    }

    /**
     * One spinner dialog, created on first show and reused; hiding keeps the instance.
     */
    private static ProgressDialog progress = null;

    /**
     * The first call builds a non-cancelable dialog with no title or message and swaps its content
     * for a bare ProgressBar; later calls just show that same dialog again.
     */
    private static void ShowPreloader() {

        Log.d("AndroidNative", "ShowPreloader: ");

        if (progress == null) {
            progress = ProgressDialog.show(B1GameActivity.gameActivity, null, null);
            ProgressBar pb = new ProgressBar(B1GameActivity.gameActivity);
            progress.setContentView(pb);
            progress.setCancelable(false);
        }

        progress.show();

    }

    /**
     * Uses hide() rather than dismiss(), so progress stays non-null and the next show skips
     * rebuilding; a call before any show does nothing.
     */
    private static void HidePreloader() {
        Log.d("AndroidNative", "HidePreloader: ");

        if (progress != null) {
            progress.hide();
        }
    }

    public interface PopupCallBack {
        void onClick(int which);
    }
    /**
     * Shows up to two buttons on the given activity and passes the chosen button constant to
     * callback; a null callback simply drops the result.
     */
    public static void ShowPopup(final Activity context, final String title, final String message,
                                  final String buttonPositive, final String buttonNegative, final PopupCallBack callback) {

        if(singleAlert != null){
            return;
        }

        runSafelyOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        singleAlert = null;
                        if (callback != null) {
                            callback.onClick(which);
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel clears singleAlert and reports BUTTON_NEUTRAL (-3), which
                        // BootActivity's deny tip treats as an exit.
                        dialog.dismiss();
                        singleAlert = null;
                        if (callback != null) {
                            callback.onClick(DialogInterface.BUTTON_NEUTRAL);
                        }
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setOnCancelListener(cancelListener);
                alertDialog.setCanceledOnTouchOutside(false);
                if (buttonPositive != null && !buttonPositive.equals("")) {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositive, listener);
                }
                if (buttonNegative != null && !buttonNegative.equals("")) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegative, listener);
                }
                alertDialog.show();
                singleAlert = alertDialog;
            }
        });
    }
}
