/*
 * Checks and requests a fixed list of Android runtime permissions for an activity and reports the
 * outcome through IPermissionCheckResult. check stores the callback and reports either OK or the
 * missing subset. request reuses that stored callback, so check must run first. request asks for
 * every missing permission at once through AndroidPermissions and counts the per-permission
 * answers down in an AtomicInteger, reporting once when the last one arrives.
 */
package com.minelor.GamePlatformExt;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.minelor.enginenew.utils.system.AndroidPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RuntimePermissionChecker {
    /**
     * Set only by check, and read by request and its asynchronous answers.
     */
    protected IPermissionCheckResult _callback;
    protected String[] _requiredPermissions;
    protected Activity _context;
    /**
     * Holds the number of answers still expected from the current request; each call to request
     * resets it.
     */
    protected AtomicInteger _requestCount = new AtomicInteger(0);
   
    private final String TAG = "RuntimePermissionChecker";

    public RuntimePermissionChecker(List<String> permissions, Activity context) {
        _requiredPermissions = new String[permissions.size()];
        permissions.toArray(_requiredPermissions);
        _context = context;
    }

    public void check(IPermissionCheckResult callback) {
        _callback = callback;
        // Before Android 6.0 (API 23) permissions are granted at install time, so everything is
        // reported OK without querying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            _callback.OnPermissionOK();
        } else {
            String[] permissions = getLackedPermissions();
            if (permissions == null) {
                _callback.OnPermissionOK();
            } else {
                _callback.OnPermissionMissing(permissions);
            }
        }
    }

    public void request() {
        String[] permissions = getLackedPermissions();
        if (permissions == null) {
            _callback.OnRequestCompleted(null);
        } else {
            // Each of the three outcomes below decrements the count once. With two missing
            // permissions the count goes 2, 1, 0, and only the answer that reaches 0 reports. It
            // passes whatever is still missing at that moment, or null if all were granted.
            _requestCount.set(permissions.length);
            AndroidPermissions.RequestPermissionAsync(_context, permissions, new AndroidPermissions.IPermissionRequestResult2() {
                @Override
                public void OnPermissionGranted(String permissionName) {

                    Log.d(TAG, "////////////////// OnPermissionGranted: " + permissionName);
                    if (_requestCount.decrementAndGet() == 0) {
                        _callback.OnRequestCompleted(getLackedPermissions());
                    }
                }

                @Override
                public void OnPermissionDenied(String permissionName) {
                    Log.d(TAG, "////////////////// OnPermissionDenied: " + permissionName);
                    if (_requestCount.decrementAndGet() == 0) {
                        _callback.OnRequestCompleted(getLackedPermissions());
                    }
                }

                @Override
                public void OnPermissionDeniedAndDontAskAgain(String permissionName) {
                    Log.d(TAG, "////////////////// OnPermissionDeniedAndDontAskAgain " + permissionName);
                    if (_requestCount.decrementAndGet() == 0) {
                        _callback.OnRequestCompleted(getLackedPermissions());
                    }
                }
            });
        }
    }

    /**
     * Recomputed from scratch on every call. Returns null rather than an empty array when nothing
     * is missing, which is the case check and request test for.
     */
    private String[] getLackedPermissions() {
        List<String> lackedPermissions = new ArrayList<>();

        for (String p : _requiredPermissions) {
            if (!AndroidPermissions.IsPermissionGranted(_context, p)) {
                lackedPermissions.add(p);
            }
        }

        if (lackedPermissions.isEmpty()) {
            return null;
        }
        
        String[] permissions = new String[lackedPermissions.size()];
        lackedPermissions.toArray(permissions);
        return permissions;
    }

    // region interface
    public interface IPermissionCheckResult {
        void OnPermissionOK();

        void OnPermissionMissing(String[] permissions);

        void OnRequestCompleted(String[] remainingPermissions);
    }
    // endregion interface
}
