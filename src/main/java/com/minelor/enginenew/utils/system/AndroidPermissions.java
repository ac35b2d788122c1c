/*
 * Checks and requests Android runtime permissions and reports each requested permission's outcome
 * through IPermissionRequestResult2. Below API 23, where permissions are granted at install, both
 * paths answer granted at once. From API 23 on, RequestPermissionAsync adds a RequestFragment
 * holding the permissions and callback. The fragment asks in onCreate, and when the answer arrives
 * it removes itself and sorts each permission into granted, denied, or denied with "don't ask
 * again".
 */
package com.minelor.enginenew.utils.system;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Runtime permission helpers. The request runs through a headless fragment, so the system's
 * answer reaches it without the activity overriding onRequestPermissionsResult.
 */
public class AndroidPermissions {
    private static final String FRAGMENT_TAG = "AndroidPermissions";
    /**
     * Checked in onRequestPermissionsResult so that answers carrying another request code are
     * ignored.
     */
    private static final int REQUEST_CODE = 0x5e7;

    public static boolean IsPermissionGranted(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermissionAsync(Activity activity, String[] permissions, IPermissionRequestResult2 callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                callback.OnPermissionGranted(permission);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        FragmentManager fm = activity.getFragmentManager();
        // commitAllowingStateLoss lets the request go ahead even after the activity has saved its
        // state, where commit would throw IllegalStateException.
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public interface IPermissionRequestResult2 {
        void OnPermissionGranted(String permissionName);

        void OnPermissionDenied(String permissionName);

        void OnPermissionDeniedAndDontAskAgain(String permissionName);
    }

    public static class RequestFragment extends Fragment {
        /**
         * Both fields are set directly, not through arguments, so a fragment that the system
         * rebuilds comes back with them null; onCreate relies on that.
         */
        String[] permissions;
        IPermissionRequestResult2 callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system without its request: nothing to report to.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An empty answer means the request was interrupted: every permission counts as denied.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // Results are matched to requests by position rather than by name. A grantResults
                // array shorter than the request leaves the remaining permissions denied.
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    callback.OnPermissionGranted(permission);
                } else if (activity != null && !activity.shouldShowRequestPermissionRationale(permission)) {
                    callback.OnPermissionDeniedAndDontAskAgain(permission);
                } else {
                    callback.OnPermissionDenied(permission);
                }
            }
        }
    }
}
